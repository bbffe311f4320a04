/*
 * Holds direct references to the views of the activity_main layout: a crop screen with two
 * buttons, a video player with a countdown text, a loading overlay and two eye images. inflate
 * builds the layout and passes its root to bind. bind looks up each required child id in turn and
 * either returns a binding holding all of them or throws, naming the first id it could not find.
 * The root FrameLayout is exposed both through getRoot() and as layoutMain.
 */
package com.cydavio.twelfy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.canhub.cropper.CropImageView;
import com.cydavio.twelfy.R;
import com.google.android.exoplayer2.ui.PlayerView;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnCancel;

  @NonNull
  public final Button btnCrop;

  @NonNull
  public final CropImageView cropImageView;

  @NonNull
  public final ImageView imageLeftEye;

  @NonNull
  public final ImageView imageRightEye;

  @NonNull
  public final LinearLayout layoutCropImage;

  @NonNull
  public final FrameLayout layoutLoading;

  /**
   * This is the same object as the root view, taken by a cast in bind rather than by a child
   * lookup.
   */
  @NonNull
  public final FrameLayout layoutMain;

  @NonNull
  public final FrameLayout layoutVideoPlayer;

  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final TextView textVideoCountdown;

  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull Button btnCancel,
      @NonNull Button btnCrop, @NonNull CropImageView cropImageView, @NonNull ImageView imageLeftEye,
      @NonNull ImageView imageRightEye, @NonNull LinearLayout layoutCropImage,
      @NonNull FrameLayout layoutLoading, @NonNull FrameLayout layoutMain,
      @NonNull FrameLayout layoutVideoPlayer, @NonNull PlayerView playerView,
      @NonNull TextView textVideoCountdown) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnCrop = btnCrop;
    this.cropImageView = cropImageView;
    this.imageLeftEye = imageLeftEye;
    this.imageRightEye = imageRightEye;
    this.layoutCropImage = layoutCropImage;
    this.layoutLoading = layoutLoading;
    this.layoutMain = layoutMain;
    this.layoutVideoPlayer = layoutVideoPlayer;
    this.playerView = playerView;
    this.textVideoCountdown = textVideoCountdown;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout parameters are not resolved against any container, and the
    // caller must add getRoot() to the screen itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated unattached so that inflate returns the layout's own root
    // rather than the parent. Attaching is then done by hand. This requires a non-null parent
    // whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // id always holds the id currently being looked up, so after a break it names the view that
    // was missing.
    int id;
    // Each lookup that returns null breaks out of this labeled block to the throw below. Lookups
    // run in order, so only the first missing view is reported.
    missingId: {
      id = R.id.btnCancel;
      Button btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnCrop;
      Button btnCrop = ViewBindings.findChildViewById(rootView, id);
      if (btnCrop == null) {
        break missingId;
      }

      id = R.id.cropImageView;
      CropImageView cropImageView = ViewBindings.findChildViewById(rootView, id);
      if (cropImageView == null) {
        break missingId;
      }

      id = R.id.imageLeftEye;
      ImageView imageLeftEye = ViewBindings.findChildViewById(rootView, id);
      if (imageLeftEye == null) {
        break missingId;
      }

      id = R.id.imageRightEye;
      ImageView imageRightEye = ViewBindings.findChildViewById(rootView, id);
      if (imageRightEye == null) {
        break missingId;
      }

      id = R.id.layoutCropImage;
      LinearLayout layoutCropImage = ViewBindings.findChildViewById(rootView, id);
      if (layoutCropImage == null) {
        break missingId;
      }

      id = R.id.layoutLoading;
      FrameLayout layoutLoading = ViewBindings.findChildViewById(rootView, id);
      if (layoutLoading == null) {
        break missingId;
      }

      // The root is cast, not searched. A root that is not a FrameLayout fails here with a
      // ClassCastException instead of the missing-view error.
      FrameLayout layoutMain = (FrameLayout) rootView;

      id = R.id.layoutVideoPlayer;
      FrameLayout layoutVideoPlayer = ViewBindings.findChildViewById(rootView, id);
      if (layoutVideoPlayer == null) {
        break missingId;
      }

      id = R.id.playerView;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.textVideoCountdown;
      TextView textVideoCountdown = ViewBindings.findChildViewById(rootView, id);
      if (textVideoCountdown == null) {
        break missingId;
      }

      return new ActivityMainBinding((FrameLayout) rootView, btnCancel, btnCrop, cropImageView,
          imageLeftEye, imageRightEye, layoutCropImage, layoutLoading, layoutMain, layoutVideoPlayer,
          playerView, textVideoCountdown);
    }
    // getResourceName gives the full "package:type/entry" name. For example, a missing playerView
    // produces a message ending in ":id/playerView".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
