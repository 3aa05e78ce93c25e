/*
 * Gives typed, final access to every view in the activity_auto_sms layout that has an id, so
 * callers use fields instead of repeated id lookups. The inflate overloads build the view tree
 * from the layout and pass its root to bind. bind finds each required view under that root in a
 * fixed order, throws as soon as one is absent, and otherwise hands all of them to the private
 * constructor. As a result, an instance only exists when all thirteen views were found. getRoot
 * returns the top-level ScrollView of that same tree.
 */
package lt.fenritro.quick.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import lt.fenritro.quick.R;

public final class ActivityAutoSmsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * Each public view field is set once in the constructor and is non-null, because bind refuses to
   * build an instance if any lookup fails.
   */
  @NonNull
  public final RadioButton audAll;

  @NonNull
  public final RadioButton audAutoFlag;

  @NonNull
  public final RadioButton audCategory;

  @NonNull
  public final RadioButton audCity;

  @NonNull
  public final RadioButton audSelected;

  @NonNull
  public final RadioGroup audienceGroup;

  @NonNull
  public final TextView autoStatus;

  @NonNull
  public final MaterialButton btnRefreshCandidates;

  @NonNull
  public final MaterialButton btnStartAuto;

  @NonNull
  public final MaterialButton btnStopAuto;

  @NonNull
  public final TextView candidateCount;

  @NonNull
  public final Spinner filterSpinner;

  @NonNull
  public final Spinner simSpinner;

  /**
   * Private so instances come only from bind or inflate, which pass every view only after it was
   * found.
   */
  private ActivityAutoSmsBinding(@NonNull ScrollView rootView, @NonNull RadioButton audAll,
      @NonNull RadioButton audAutoFlag, @NonNull RadioButton audCategory,
      @NonNull RadioButton audCity, @NonNull RadioButton audSelected,
      @NonNull RadioGroup audienceGroup, @NonNull TextView autoStatus,
      @NonNull MaterialButton btnRefreshCandidates, @NonNull MaterialButton btnStartAuto,
      @NonNull MaterialButton btnStopAuto, @NonNull TextView candidateCount,
      @NonNull Spinner filterSpinner, @NonNull Spinner simSpinner) {
    this.rootView = rootView;
    this.audAll = audAll;
    this.audAutoFlag = audAutoFlag;
    this.audCategory = audCategory;
    this.audCity = audCity;
    this.audSelected = audSelected;
    this.audienceGroup = audienceGroup;
    this.autoStatus = autoStatus;
    this.btnRefreshCandidates = btnRefreshCandidates;
    this.btnStartAuto = btnStartAuto;
    this.btnStopAuto = btnStopAuto;
    this.candidateCount = candidateCount;
    this.filterSpinner = filterSpinner;
    this.simSpinner = simSpinner;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAutoSmsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, so the returned tree is detached and its layout
    // params are not built for any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAutoSmsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when a parent is given, so the inflater can still build layout
    // params against that parent while attachment is done by hand below.
    View root = inflater.inflate(R.layout.activity_auto_sms, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAutoSmsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out of this labeled block to the error path below, with id still
    // holding the resource id that was not found.
    missingId: {
      // id is assigned before each lookup so a break reports the exact missing view; because
      // lookups run in this order, if several views are absent only the first one checked is
      // named.
      id = R.id.audAll;
      RadioButton audAll = ViewBindings.findChildViewById(rootView, id);
      if (audAll == null) {
        break missingId;
      }

      id = R.id.audAutoFlag;
      RadioButton audAutoFlag = ViewBindings.findChildViewById(rootView, id);
      if (audAutoFlag == null) {
        break missingId;
      }

      id = R.id.audCategory;
      RadioButton audCategory = ViewBindings.findChildViewById(rootView, id);
      if (audCategory == null) {
        break missingId;
      }

      id = R.id.audCity;
      RadioButton audCity = ViewBindings.findChildViewById(rootView, id);
      if (audCity == null) {
        break missingId;
      }

      id = R.id.audSelected;
      RadioButton audSelected = ViewBindings.findChildViewById(rootView, id);
      if (audSelected == null) {
        break missingId;
      }

      id = R.id.audienceGroup;
      RadioGroup audienceGroup = ViewBindings.findChildViewById(rootView, id);
      if (audienceGroup == null) {
        break missingId;
      }

      id = R.id.autoStatus;
      TextView autoStatus = ViewBindings.findChildViewById(rootView, id);
      if (autoStatus == null) {
        break missingId;
      }

      id = R.id.btnRefreshCandidates;
      MaterialButton btnRefreshCandidates = ViewBindings.findChildViewById(rootView, id);
      if (btnRefreshCandidates == null) {
        break missingId;
      }

      id = R.id.btnStartAuto;
      MaterialButton btnStartAuto = ViewBindings.findChildViewById(rootView, id);
      if (btnStartAuto == null) {
        break missingId;
      }

      id = R.id.btnStopAuto;
      MaterialButton btnStopAuto = ViewBindings.findChildViewById(rootView, id);
      if (btnStopAuto == null) {
        break missingId;
      }

      id = R.id.candidateCount;
      TextView candidateCount = ViewBindings.findChildViewById(rootView, id);
      if (candidateCount == null) {
        break missingId;
      }

      id = R.id.filterSpinner;
      Spinner filterSpinner = ViewBindings.findChildViewById(rootView, id);
      if (filterSpinner == null) {
        break missingId;
      }

      id = R.id.simSpinner;
      Spinner simSpinner = ViewBindings.findChildViewById(rootView, id);
      if (simSpinner == null) {
        break missingId;
      }

      // Reaching this line means all thirteen views were found; the cast makes binding a tree
      // whose top view is not a ScrollView fail with ClassCastException.
      return new ActivityAutoSmsBinding((ScrollView) rootView, audAll, audAutoFlag, audCategory,
          audCity, audSelected, audienceGroup, autoStatus, btnRefreshCandidates, btnStartAuto,
          btnStopAuto, candidateCount, filterSpinner, simSpinner);
    }
    // Turns the numeric id into its full package:type/entry resource name, ending for example in
    // id/simSpinner, so the message names the view instead of a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
