/*
 * Ties the map_screen layout to one object with typed references to its content layout, an
 * osmdroid MapView, three buttons, two dividers and a toolbar. inflate builds the view tree and
 * passes its root to bind; callers holding an inflated root can call bind directly. bind looks up
 * each child by ID in a fixed sequence and returns a complete instance. If any lookup fails, it
 * throws an exception that names the first absent ID.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.vallaza.ARYamaNavi.R;

import org.osmdroid.views.MapView;

public final class MapScreenBinding {
  /**
   * Root of the layout, handed out by getRoot. bind casts it to ConstraintLayout only after every
   * child is found, so a different root type fails there.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout contentLayout;

  /**
   * Typed as MaterialButton and found through the backbutton ID. Because the lookup result is
   * assigned to a MaterialButton variable, a view of another type under that ID fails in bind with
   * a ClassCastException.
   */
  @NonNull
  public final MaterialButton actionButton;

  @NonNull
  public final MapView mapView;

  /**
   * Resolved from the zoominbutton ID, while followButton comes from locationfollowbutton; the
   * field names differ from those IDs.
   */
  @NonNull
  public final Button locateButton;

  @NonNull
  public final Button followButton;

  @NonNull
  public final View topDivider;

  @NonNull
  public final View bottomDivider;

  @NonNull
  public final Toolbar toolbar;

  private MapScreenBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout contentLayout, @NonNull MaterialButton actionButton,
      @NonNull MapView mapView, @NonNull Button locateButton, @NonNull Button followButton,
      @NonNull View topDivider, @NonNull View bottomDivider, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.contentLayout = contentLayout;
    this.actionButton = actionButton;
    this.mapView = mapView;
    this.locateButton = locateButton;
    this.followButton = followButton;
    this.topDivider = topDivider;
    this.bottomDivider = bottomDivider;
    this.toolbar = toolbar;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MapScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so LayoutInflater hands back the map_screen root itself instead of
    // parent. addView then attaches it only on request, which requires a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.map_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MapScreenBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view ID so a missing view can be reported by name.
    int id;
    // A null result at any step jumps past the constructor call to the throw below. Lookups run in
    // the order shown, so if mapContentLayout and backbutton resolve but map does not, R.id.map is
    // the ID reported.
    missingId: {
      id = R.id.mapContentLayout;
      ConstraintLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = R.id.backbutton;
      MaterialButton actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      id = R.id.map;
      MapView mapView = ViewBindings.findChildViewById(rootView, id);
      if (mapView == null) {
        break missingId;
      }

      id = R.id.zoominbutton;
      Button locateButton = ViewBindings.findChildViewById(rootView, id);
      if (locateButton == null) {
        break missingId;
      }

      id = R.id.locationfollowbutton;
      Button followButton = ViewBindings.findChildViewById(rootView, id);
      if (followButton == null) {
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

      // Only reached once every one of the eight IDs has resolved; the root is stored by cast, not
      // by lookup.
      return new MapScreenBinding((ConstraintLayout) rootView, contentLayout, actionButton, mapView,
          locateButton, followButton, topDivider, bottomDivider, toolbar);
    }
    // The numeric ID is turned into its full resource name so the exception message shows which
    // view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
