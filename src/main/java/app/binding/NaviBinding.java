/*
 * Binds the camera_screen layout to one object holding typed references to its buttons, text
 * views, nested layouts, sliders, toggle groups, surface views and the app's own view classes,
 * plus the root. inflate creates the view tree and passes its root to bind; bind can also be
 * called on an existing root. bind performs 59 ID lookups in declaration order. overlayLayout is
 * not looked up by ID; it is the root itself. A successful bind fills every field with a non-null
 * view. A failed bind throws an exception naming the first ID it could not find, so no partial
 * instance is ever returned.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBindings;

import com.vallaza.ARYamaNavi.CircleProgressView;
import com.vallaza.ARYamaNavi.GLMainSurfaceView;
import com.vallaza.ARYamaNavi.GLUISurfaceView;
import com.vallaza.ARYamaNavi.R;
import com.vallaza.ARYamaNavi.TargetShape;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.slider.RangeSlider;

public final class NaviBinding {
  /**
   * The layout root. It is the same object stored in overlayLayout, because bind assigns both from
   * one cast of the root view.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button backButton;

  @NonNull
  public final TextView titleText;

  /**
   * Typed as one of the app's own view classes, so the view under R.id.progressView must be of
   * that class or a subclass, or bind fails with a ClassCastException.
   */
  @NonNull
  public final CircleProgressView progressView;

  @NonNull
  public final Button startButton;

  @NonNull
  public final Button stopButton;

  @NonNull
  public final TextView statusText;

  /**
   * A nested ConstraintLayout found by ID inside the root, distinct from the root and from
   * bottomLayout.
   */
  @NonNull
  public final ConstraintLayout panelLayout;

  @NonNull
  public final Button zoomInButton;

  @NonNull
  public final Button zoomOutButton;

  @NonNull
  public final Button recenterButton;

  @NonNull
  public final View divider;

  @NonNull
  public final TextView distanceText;

  @NonNull
  public final Button navigateButton;

  @NonNull
  public final TextView timeText;

  @NonNull
  public final TextView speedText;

  @NonNull
  public final Button muteButton;

  @NonNull
  public final ConstraintLayout bottomLayout;

  /**
   * Typed as MaterialButton, unlike most buttons here, which are plain Button. A MaterialButton in
   * the layout still fits a Button field because it is a subclass, but this field requires a
   * MaterialButton under its ID.
   */
  @NonNull
  public final MaterialButton modeButton;

  @NonNull
  public final TextView headingText;

  @NonNull
  public final Button routeButton;

  @NonNull
  public final Button settingsButton;

  @NonNull
  public final Button helpButton;

  /**
   * Holds the view under R.id.mainSurface as the app's own surface view type, which bind checks by
   * cast. uiSurface is a separate view of its own type.
   */
  @NonNull
  public final GLMainSurfaceView mainSurface;

  @NonNull
  public final Button lockButton;

  @NonNull
  public final Button resetButton;

  /**
   * A Material RangeSlider, so the view under R.id.zoomSlider must be that class for bind to
   * succeed.
   */
  @NonNull
  public final RangeSlider zoomSlider;

  /**
   * Not a child of the root but the root itself, so it refers to the same view as getRoot.
   */
  @NonNull
  public final ConstraintLayout overlayLayout;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final Button confirmButton;

  @NonNull
  public final MaterialButton playButton;

  @NonNull
  public final Button pauseButton;

  @NonNull
  public final Button skipButton;

  /**
   * The toggle group and the three MaterialButtons after it are each looked up by ID from the
   * root, not read from the group. Their presence under the root is checked, but not their
   * nesting.
   */
  @NonNull
  public final MaterialButtonToggleGroup modeToggleGroup;

  @NonNull
  public final MaterialButton firstToggle;

  @NonNull
  public final MaterialButton secondToggle;

  @NonNull
  public final MaterialButton thirdToggle;

  @NonNull
  public final Button shareButton;

  @NonNull
  public final Button saveButton;

  @NonNull
  public final Button loadButton;

  @NonNull
  public final Button clearButton;

  @NonNull
  public final View separator;

  @NonNull
  public final Button exitButton;

  /**
   * A ConstraintLayout Guideline. It is still a View with an ID, so it is found with the same
   * child lookup as the buttons.
   */
  @NonNull
  public final Guideline guideline;

  @NonNull
  public final Button upButton;

  @NonNull
  public final Button downButton;

  @NonNull
  public final Button leftButton;

  @NonNull
  public final Button rightButton;

  /**
   * Typed as the app's own TargetShape class, so the layout must declare that class under
   * R.id.targetShape.
   */
  @NonNull
  public final TargetShape targetShape;

  @NonNull
  public final Button scanButton;

  @NonNull
  public final Button connectButton;

  @NonNull
  public final Button disconnectButton;

  @NonNull
  public final GLUISurfaceView uiSurface;

  /**
   * Second toggle group. optionOne, optionTwo and optionThree are found through the panoButton,
   * crossButton and arButton IDs, not IDs matching their field names.
   */
  @NonNull
  public final MaterialButtonToggleGroup secondaryToggleGroup;

  @NonNull
  public final MaterialButton optionOne;

  @NonNull
  public final MaterialButton optionTwo;

  @NonNull
  public final MaterialButton optionThree;

  @NonNull
  public final Button menuButton;

  @NonNull
  public final Button compassButton;

  /**
   * Typed as plain View, so any view class under R.id.dateLabel passes bind. Code that needs
   * methods of a more specific type must cast it.
   */
  @NonNull
  public final View dateLabel;

  /**
   * Full-screen black overlay, shown and faded out by the fragment.
   */
  @NonNull
  public final View fader;

  /**
   * Called only from bind, and stores each argument unchanged. Many parameters share the type
   * Button, so reordering parameters or arguments still compiles but binds the wrong view to a
   * field.
   */
  private NaviBinding(@NonNull ConstraintLayout rootView, @NonNull Button backButton,
      @NonNull TextView titleText, @NonNull CircleProgressView progressView,
      @NonNull Button startButton, @NonNull Button stopButton, @NonNull TextView statusText,
      @NonNull ConstraintLayout panelLayout, @NonNull Button zoomInButton,
      @NonNull Button zoomOutButton, @NonNull Button recenterButton, @NonNull View divider,
      @NonNull TextView distanceText, @NonNull Button navigateButton, @NonNull TextView timeText,
      @NonNull TextView speedText, @NonNull Button muteButton,
      @NonNull ConstraintLayout bottomLayout, @NonNull MaterialButton modeButton,
      @NonNull TextView headingText, @NonNull Button routeButton, @NonNull Button settingsButton,
      @NonNull Button helpButton, @NonNull GLMainSurfaceView mainSurface, @NonNull Button lockButton,
      @NonNull Button resetButton, @NonNull RangeSlider zoomSlider,
      @NonNull ConstraintLayout overlayLayout, @NonNull Button cancelButton,
      @NonNull Button confirmButton, @NonNull MaterialButton playButton,
      @NonNull Button pauseButton, @NonNull Button skipButton,
      @NonNull MaterialButtonToggleGroup modeToggleGroup, @NonNull MaterialButton firstToggle,
      @NonNull MaterialButton secondToggle, @NonNull MaterialButton thirdToggle,
      @NonNull Button shareButton, @NonNull Button saveButton, @NonNull Button loadButton,
      @NonNull Button clearButton, @NonNull View separator, @NonNull Button exitButton,
      @NonNull Guideline guideline, @NonNull Button upButton, @NonNull Button downButton,
      @NonNull Button leftButton, @NonNull Button rightButton, @NonNull TargetShape targetShape,
      @NonNull Button scanButton, @NonNull Button connectButton, @NonNull Button disconnectButton,
      @NonNull GLUISurfaceView uiSurface,
      @NonNull MaterialButtonToggleGroup secondaryToggleGroup,
      @NonNull MaterialButton optionOne, @NonNull MaterialButton optionTwo,
      @NonNull MaterialButton optionThree, @NonNull Button menuButton, @NonNull Button compassButton,
      @NonNull View dateLabel, @NonNull View fader) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.titleText = titleText;
    this.progressView = progressView;
    this.startButton = startButton;
    this.stopButton = stopButton;
    this.statusText = statusText;
    this.panelLayout = panelLayout;
    this.zoomInButton = zoomInButton;
    this.zoomOutButton = zoomOutButton;
    this.recenterButton = recenterButton;
    this.divider = divider;
    this.distanceText = distanceText;
    this.navigateButton = navigateButton;
    this.timeText = timeText;
    this.speedText = speedText;
    this.muteButton = muteButton;
    this.bottomLayout = bottomLayout;
    this.modeButton = modeButton;
    this.headingText = headingText;
    this.routeButton = routeButton;
    this.settingsButton = settingsButton;
    this.helpButton = helpButton;
    this.mainSurface = mainSurface;
    this.lockButton = lockButton;
    this.resetButton = resetButton;
    this.zoomSlider = zoomSlider;
    this.overlayLayout = overlayLayout;
    this.cancelButton = cancelButton;
    this.confirmButton = confirmButton;
    this.playButton = playButton;
    this.pauseButton = pauseButton;
    this.skipButton = skipButton;
    this.modeToggleGroup = modeToggleGroup;
    this.firstToggle = firstToggle;
    this.secondToggle = secondToggle;
    this.thirdToggle = thirdToggle;
    this.shareButton = shareButton;
    this.saveButton = saveButton;
    this.loadButton = loadButton;
    this.clearButton = clearButton;
    this.separator = separator;
    this.exitButton = exitButton;
    this.guideline = guideline;
    this.upButton = upButton;
    this.downButton = downButton;
    this.leftButton = leftButton;
    this.rightButton = rightButton;
    this.targetShape = targetShape;
    this.scanButton = scanButton;
    this.connectButton = connectButton;
    this.disconnectButton = disconnectButton;
    this.uiSurface = uiSurface;
    this.secondaryToggleGroup = secondaryToggleGroup;
    this.optionOne = optionOne;
    this.optionTwo = optionTwo;
    this.optionThree = optionThree;
    this.menuButton = menuButton;
    this.compassButton = compassButton;
    this.dateLabel = dateLabel;
    this.fader = fader;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the same ConstraintLayout instance that overlayLayout holds.
    return rootView;
  }

  @NonNull
  public static NaviBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflates with attachToRoot false so the camera_screen root, not parent, comes back, then
    // adds it by hand only when asked. attachToParent true therefore needs a non-null parent.
    View root = inflater.inflate(R.layout.camera_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NaviBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view ID so a missing view can be reported by name.
    int id;
    // Every lookup that returns null breaks out of this block. The constructor call at its end
    // then never runs, and control falls to the throw with id set to the failing ID. Only the
    // first missing view in this order is named, even if several are absent.
    missingId: {
      id = R.id.backButton;
      Button backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // The lookup result is assigned to a CircleProgressView variable, so a view of another class
      // under this ID throws a ClassCastException here instead of the missing-view exception.
      id = R.id.progressView;
      CircleProgressView progressView = ViewBindings.findChildViewById(rootView, id);
      if (progressView == null) {
        break missingId;
      }

      id = R.id.startButton;
      Button startButton = ViewBindings.findChildViewById(rootView, id);
      if (startButton == null) {
        break missingId;
      }

      id = R.id.stopButton;
      Button stopButton = ViewBindings.findChildViewById(rootView, id);
      if (stopButton == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.panelLayout;
      ConstraintLayout panelLayout = ViewBindings.findChildViewById(rootView, id);
      if (panelLayout == null) {
        break missingId;
      }

      id = R.id.zoomInButton;
      Button zoomInButton = ViewBindings.findChildViewById(rootView, id);
      if (zoomInButton == null) {
        break missingId;
      }

      id = R.id.zoomOutButton;
      Button zoomOutButton = ViewBindings.findChildViewById(rootView, id);
      if (zoomOutButton == null) {
        break missingId;
      }

      id = R.id.recenterButton;
      Button recenterButton = ViewBindings.findChildViewById(rootView, id);
      if (recenterButton == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.distanceText;
      TextView distanceText = ViewBindings.findChildViewById(rootView, id);
      if (distanceText == null) {
        break missingId;
      }

      id = R.id.navigateButton;
      Button navigateButton = ViewBindings.findChildViewById(rootView, id);
      if (navigateButton == null) {
        break missingId;
      }

      id = R.id.timeText;
      TextView timeText = ViewBindings.findChildViewById(rootView, id);
      if (timeText == null) {
        break missingId;
      }

      id = R.id.speedText;
      TextView speedText = ViewBindings.findChildViewById(rootView, id);
      if (speedText == null) {
        break missingId;
      }

      id = R.id.muteButton;
      Button muteButton = ViewBindings.findChildViewById(rootView, id);
      if (muteButton == null) {
        break missingId;
      }

      id = R.id.bottomLayout;
      ConstraintLayout bottomLayout = ViewBindings.findChildViewById(rootView, id);
      if (bottomLayout == null) {
        break missingId;
      }

      id = R.id.modeButton;
      // The layout must place a MaterialButton here; a plain Button under R.id.modeButton fails
      // the cast.
      MaterialButton modeButton = ViewBindings.findChildViewById(rootView, id);
      if (modeButton == null) {
        break missingId;
      }

      id = R.id.headingText;
      TextView headingText = ViewBindings.findChildViewById(rootView, id);
      if (headingText == null) {
        break missingId;
      }

      id = R.id.routeButton;
      Button routeButton = ViewBindings.findChildViewById(rootView, id);
      if (routeButton == null) {
        break missingId;
      }

      id = R.id.settingsButton;
      Button settingsButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsButton == null) {
        break missingId;
      }

      id = R.id.helpButton;
      Button helpButton = ViewBindings.findChildViewById(rootView, id);
      if (helpButton == null) {
        break missingId;
      }

      // The GLMainSurfaceView lookup casts the same way, so the layout must declare this class
      // under R.id.mainSurface.
      id = R.id.mainSurface;
      GLMainSurfaceView mainSurface = ViewBindings.findChildViewById(rootView, id);
      if (mainSurface == null) {
        break missingId;
      }

      id = R.id.lockButton;
      Button lockButton = ViewBindings.findChildViewById(rootView, id);
      if (lockButton == null) {
        break missingId;
      }

      id = R.id.resetButton;
      Button resetButton = ViewBindings.findChildViewById(rootView, id);
      if (resetButton == null) {
        break missingId;
      }

      id = R.id.zoomSlider;
      RangeSlider zoomSlider = ViewBindings.findChildViewById(rootView, id);
      if (zoomSlider == null) {
        break missingId;
      }

      // Assigned from the root between lookups, with no null check. If the root is not a
      // ConstraintLayout, the ClassCastException surfaces here. That happens before cancelButton
      // and every later ID are checked, so a view missing further down is not reported in that
      // case.
      ConstraintLayout overlayLayout = (ConstraintLayout) rootView;

      id = R.id.cancelButton;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.confirmButton;
      Button confirmButton = ViewBindings.findChildViewById(rootView, id);
      if (confirmButton == null) {
        break missingId;
      }

      id = R.id.playButton;
      MaterialButton playButton = ViewBindings.findChildViewById(rootView, id);
      if (playButton == null) {
        break missingId;
      }

      id = R.id.pauseButton;
      Button pauseButton = ViewBindings.findChildViewById(rootView, id);
      if (pauseButton == null) {
        break missingId;
      }

      id = R.id.skipButton;
      Button skipButton = ViewBindings.findChildViewById(rootView, id);
      if (skipButton == null) {
        break missingId;
      }

      id = R.id.modeToggleGroup;
      // Found directly from the root like every other child. Nothing here checks that the three
      // toggles below actually sit inside this group.
      MaterialButtonToggleGroup modeToggleGroup = ViewBindings.findChildViewById(rootView, id);
      if (modeToggleGroup == null) {
        break missingId;
      }

      id = R.id.firstToggle;
      MaterialButton firstToggle = ViewBindings.findChildViewById(rootView, id);
      if (firstToggle == null) {
        break missingId;
      }

      id = R.id.secondToggle;
      MaterialButton secondToggle = ViewBindings.findChildViewById(rootView, id);
      if (secondToggle == null) {
        break missingId;
      }

      id = R.id.thirdToggle;
      MaterialButton thirdToggle = ViewBindings.findChildViewById(rootView, id);
      if (thirdToggle == null) {
        break missingId;
      }

      id = R.id.shareButton;
      Button shareButton = ViewBindings.findChildViewById(rootView, id);
      if (shareButton == null) {
        break missingId;
      }

      id = R.id.saveButton;
      Button saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.loadButton;
      Button loadButton = ViewBindings.findChildViewById(rootView, id);
      if (loadButton == null) {
        break missingId;
      }

      id = R.id.clearButton;
      Button clearButton = ViewBindings.findChildViewById(rootView, id);
      if (clearButton == null) {
        break missingId;
      }

      id = R.id.separator;
      View separator = ViewBindings.findChildViewById(rootView, id);
      if (separator == null) {
        break missingId;
      }

      id = R.id.exitButton;
      Button exitButton = ViewBindings.findChildViewById(rootView, id);
      if (exitButton == null) {
        break missingId;
      }

      // A Guideline lookup follows the same rules as any other child. It fails here if the ID is
      // absent or belongs to a different view class.
      id = R.id.guideline;
      Guideline guideline = ViewBindings.findChildViewById(rootView, id);
      if (guideline == null) {
        break missingId;
      }

      id = R.id.upButton;
      Button upButton = ViewBindings.findChildViewById(rootView, id);
      if (upButton == null) {
        break missingId;
      }

      id = R.id.downButton;
      Button downButton = ViewBindings.findChildViewById(rootView, id);
      if (downButton == null) {
        break missingId;
      }

      id = R.id.leftButton;
      Button leftButton = ViewBindings.findChildViewById(rootView, id);
      if (leftButton == null) {
        break missingId;
      }

      id = R.id.rightButton;
      Button rightButton = ViewBindings.findChildViewById(rootView, id);
      if (rightButton == null) {
        break missingId;
      }

      id = R.id.targetShape;
      // TargetShape is the app's own class, so this cast succeeds only if the layout declares that
      // class or a subclass under R.id.targetShape.
      TargetShape targetShape = ViewBindings.findChildViewById(rootView, id);
      if (targetShape == null) {
        break missingId;
      }

      id = R.id.scanButton;
      Button scanButton = ViewBindings.findChildViewById(rootView, id);
      if (scanButton == null) {
        break missingId;
      }

      id = R.id.connectButton;
      Button connectButton = ViewBindings.findChildViewById(rootView, id);
      if (connectButton == null) {
        break missingId;
      }

      id = R.id.disconnectButton;
      Button disconnectButton = ViewBindings.findChildViewById(rootView, id);
      if (disconnectButton == null) {
        break missingId;
      }

      id = R.id.uiSurface;
      // Second surface view, resolved separately from mainSurface and cast to GLUISurfaceView.
      GLUISurfaceView uiSurface = ViewBindings.findChildViewById(rootView, id);
      if (uiSurface == null) {
        break missingId;
      }

      id = R.id.secondaryToggleGroup;
      MaterialButtonToggleGroup secondaryToggleGroup = ViewBindings.findChildViewById(rootView, id);
      if (secondaryToggleGroup == null) {
        break missingId;
      }

      // The three option fields take the panoButton, crossButton and arButton IDs in that order,
      // so optionOne always holds the panoButton view.
      id = R.id.panoButton;
      MaterialButton optionOne = ViewBindings.findChildViewById(rootView, id);
      if (optionOne == null) {
        break missingId;
      }

      id = R.id.crossButton;
      MaterialButton optionTwo = ViewBindings.findChildViewById(rootView, id);
      if (optionTwo == null) {
        break missingId;
      }

      id = R.id.arButton;
      MaterialButton optionThree = ViewBindings.findChildViewById(rootView, id);
      if (optionThree == null) {
        break missingId;
      }

      id = R.id.menuButton;
      Button menuButton = ViewBindings.findChildViewById(rootView, id);
      if (menuButton == null) {
        break missingId;
      }

      id = R.id.compassButton;
      Button compassButton = ViewBindings.findChildViewById(rootView, id);
      if (compassButton == null) {
        break missingId;
      }

      id = R.id.dateLabel;
      // Stored as plain View, so this lookup only checks that some view exists under
      // R.id.dateLabel, not its class.
      View dateLabel = ViewBindings.findChildViewById(rootView, id);
      if (dateLabel == null) {
        break missingId;
      }

      id = R.id.fader;
      // Last lookup. When it succeeds, every field except overlayLayout has been found by ID.
      View fader = ViewBindings.findChildViewById(rootView, id);
      if (fader == null) {
        break missingId;
      }

      // Reached only when all 59 lookups succeed. The argument order must match the constructor's
      // parameter order exactly, since a swap between two Button arguments would compile
      // unnoticed.
      return new NaviBinding((ConstraintLayout) rootView, backButton, titleText, progressView,
          startButton, stopButton, statusText, panelLayout, zoomInButton, zoomOutButton, recenterButton,
          divider, distanceText, navigateButton, timeText, speedText, muteButton, bottomLayout,
          modeButton, headingText, routeButton, settingsButton, helpButton, mainSurface, lockButton,
          resetButton, zoomSlider, overlayLayout, cancelButton, confirmButton, playButton,
          pauseButton, skipButton, modeToggleGroup, firstToggle, secondToggle, thirdToggle,
          shareButton, saveButton, loadButton, clearButton, separator, exitButton, guideline,
          upButton, downButton, leftButton, rightButton, targetShape, scanButton, connectButton,
          disconnectButton, uiSurface, secondaryToggleGroup, optionOne, optionTwo, optionThree,
          menuButton, compassButton, dateLabel, fader);
    }
    // getResourceName turns the failing numeric ID into its full package:type/entry name. The
    // message then names the first absent view, reported as a NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
