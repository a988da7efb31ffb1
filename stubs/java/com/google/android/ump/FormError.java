// Stand-in for the User Messaging Platform SDK (not served by any registry here): consent is not required, no form.
package com.google.android.ump;

public class FormError {
}
