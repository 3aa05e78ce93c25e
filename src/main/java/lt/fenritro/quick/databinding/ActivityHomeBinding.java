/*
 * Gives typed access to the views of the activity_home layout, all held as final fields. inflate
 * builds the tree from the layout, optionally adds it to a parent, and then passes the root to
 * bind. bind looks up the nine views one by one under that root and stops at the first absent id
 * with an exception that names it. Only when every lookup succeeds does it call the constructor,
 * so no instance ever holds a null view.
 */
package lt.fenritro.quick.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import lt.fenritro.quick.R;

public final class ActivityHomeBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * Public view fields are final and non-null once an instance exists, since bind checks each one
   * before the constructor runs.
   */
  @NonNull
  public final MaterialButton btnAutoSms;

  @NonNull
  public final MaterialButton btnLogout;

  @NonNull
  public final MaterialButton btnPhonebook;

  @NonNull
  public final MaterialButton btnSync;

  @NonNull
  public final MaterialButton btnTasks;

  @NonNull
  public final ProgressBar homeProgress;

  @NonNull
  public final TextView homeStats;

  @NonNull
  public final TextView homeSubtitle;

  @NonNull
  public final TextView homeTitle;

  /**
   * Private, so bind is the single place where instances are made, and only after every view was
   * found.
   */
  private ActivityHomeBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnAutoSms,
      @NonNull MaterialButton btnLogout, @NonNull MaterialButton btnPhonebook,
      @NonNull MaterialButton btnSync, @NonNull MaterialButton btnTasks,
      @NonNull ProgressBar homeProgress, @NonNull TextView homeStats,
      @NonNull TextView homeSubtitle, @NonNull TextView homeTitle) {
    this.rootView = rootView;
    this.btnAutoSms = btnAutoSms;
    this.btnLogout = btnLogout;
    this.btnPhonebook = btnPhonebook;
    this.btnSync = btnSync;
    this.btnTasks = btnTasks;
    this.homeProgress = homeProgress;
    this.homeStats = homeStats;
    this.homeSubtitle = homeSubtitle;
    this.homeTitle = homeTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and attachToParent false, so the result is
    // not added to any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets layout params be built for that parent without
    // adding the view yet.
    View root = inflater.inflate(R.layout.activity_home, parent, false);
    // parent must be non-null whenever attachToParent is true, as addView is called on it without
    // a check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHomeBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Any failed lookup breaks to the code after this block, where id names the view that was
    // missing.
    missingId: {
      // Setting id before each search keeps it pointing at the view being checked, so the error
      // reports that one; lookups run in field order, so only the first of several missing views
      // is named.
      id = R.id.btnAutoSms;
      MaterialButton btnAutoSms = ViewBindings.findChildViewById(rootView, id);
      if (btnAutoSms == null) {
        break missingId;
      }

      id = R.id.btnLogout;
      MaterialButton btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.btnPhonebook;
      MaterialButton btnPhonebook = ViewBindings.findChildViewById(rootView, id);
      if (btnPhonebook == null) {
        break missingId;
      }

      id = R.id.btnSync;
      MaterialButton btnSync = ViewBindings.findChildViewById(rootView, id);
      if (btnSync == null) {
        break missingId;
      }

      id = R.id.btnTasks;
      MaterialButton btnTasks = ViewBindings.findChildViewById(rootView, id);
      if (btnTasks == null) {
        break missingId;
      }

      id = R.id.homeProgress;
      ProgressBar homeProgress = ViewBindings.findChildViewById(rootView, id);
      if (homeProgress == null) {
        break missingId;
      }

      id = R.id.homeStats;
      TextView homeStats = ViewBindings.findChildViewById(rootView, id);
      if (homeStats == null) {
        break missingId;
      }

      id = R.id.homeSubtitle;
      TextView homeSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (homeSubtitle == null) {
        break missingId;
      }

      id = R.id.homeTitle;
      TextView homeTitle = ViewBindings.findChildViewById(rootView, id);
      if (homeTitle == null) {
        break missingId;
      }

      // All nine views were found; the cast requires the root of the inflated or passed tree to be
      // a ScrollView, or a ClassCastException is thrown.
      return new ActivityHomeBinding((ScrollView) rootView, btnAutoSms, btnLogout, btnPhonebook,
          btnSync, btnTasks, homeProgress, homeStats, homeSubtitle, homeTitle);
    }
    // getResourceName gives the package:type/entry form of the id, so the message reads as a
    // resource name rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing here with a message that names the id surfaces a layout mismatch at bind time
    // instead of as a later null field access.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
