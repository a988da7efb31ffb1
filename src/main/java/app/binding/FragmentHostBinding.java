/*
 * Wraps the fragment_host layout so callers reach its content layout, two buttons, label, fragment
 * container, two dividers and toolbar through typed fields instead of repeated ID lookups. A
 * caller either goes through inflate, which creates the view tree and hands its root to bind, or
 * passes an existing root straight to bind. bind resolves every child by ID in a fixed order. It
 * either returns an instance with all fields set or throws an exception naming the first ID it
 * could not find, so no field of a built instance is null.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBindings;

import com.vallaza.ARYamaNavi.R;

public final class FragmentHostBinding {
  /**
   * The layout root, reachable only through getRoot. bind casts it to ConstraintLayout after all
   * lookups succeed, so a root of any other type fails at that cast with a ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout contentLayout;

  /**
   * Found through the backbutton ID, and rightButton through downloadButton, so these field names
   * do not match the resource IDs behind them.
   */
  @NonNull
  public final Button leftButton;

  @NonNull
  public final Button rightButton;

  @NonNull
  public final TextView labelText;

  @NonNull
  public final FragmentContainerView fragmentContainer;

  @NonNull
  public final View topDivider;

  @NonNull
  public final View bottomDivider;

  @NonNull
  public final Toolbar toolbar;

  private FragmentHostBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout contentLayout, @NonNull Button leftButton,
      @NonNull Button rightButton, @NonNull TextView labelText,
      @NonNull FragmentContainerView fragmentContainer, @NonNull View topDivider,
      @NonNull View bottomDivider, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.contentLayout = contentLayout;
    this.leftButton = leftButton;
    this.rightButton = rightButton;
    this.labelText = labelText;
    this.fragmentContainer = fragmentContainer;
    this.topDivider = topDivider;
    this.bottomDivider = bottomDivider;
    this.toolbar = toolbar;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHostBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, LayoutInflater returns the layout's own root rather than parent,
    // still applying parent's layout params when parent is non-null. Adding the view by hand
    // afterwards means bind always receives the layout root. Passing attachToParent true needs a
    // non-null parent, because addView is called on it.
    View root = inflater.inflate(R.layout.fragment_host, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHostBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view ID so a missing view can be reported by name.
    int id;
    // Each failed lookup breaks out of this block and skips the constructor call, so only the
    // first missing ID in this order is reported. For example, if contentLayout resolves but
    // backbutton does not, id still holds R.id.backbutton when control reaches the throw.
    missingId: {
      id = R.id.contentLayout;
      ConstraintLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = R.id.backbutton;
      Button leftButton = ViewBindings.findChildViewById(rootView, id);
      if (leftButton == null) {
        break missingId;
      }

      id = R.id.downloadButton;
      Button rightButton = ViewBindings.findChildViewById(rootView, id);
      if (rightButton == null) {
        break missingId;
      }

      id = R.id.labelText;
      TextView labelText = ViewBindings.findChildViewById(rootView, id);
      if (labelText == null) {
        break missingId;
      }

      id = R.id.fragmentHost;
      FragmentContainerView fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.topDivider;
      View topDivider = ViewBindings.findChildViewById(rootView, id);
      if (topDivider == null) {
        break missingId;
      }

      id = R.id.bottomDivider;
      View bottomDivider = ViewBindings.findChildViewById(rootView, id);
      if (bottomDivider == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only when all eight lookups return non-null. The root is not searched for by ID;
      // it is cast and stored as rootView.
      return new FragmentHostBinding((ConstraintLayout) rootView, contentLayout, leftButton,
          rightButton, labelText, fragmentContainer, topDivider, bottomDivider, toolbar);
    }
    // getResourceName turns the numeric ID into its full package:type/entry name so the message is
    // readable. The failure is reported as a NullPointerException even though the cause is a view
    // missing from the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
