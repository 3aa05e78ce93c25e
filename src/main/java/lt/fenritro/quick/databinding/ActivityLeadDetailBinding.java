/*
 * Gives typed access to the views of the activity_lead_detail layout: four buttons, four
 * checkboxes, fifteen text views and two editable text fields, under a LinearLayout root. inflate
 * creates the tree from the layout, optionally adds it to a parent, and passes the root to bind.
 * bind looks each of the twenty-three views up by id in a fixed order and stops at the first
 * missing one with an exception that names it. Only after all are found does it pass them to the
 * private constructor, so every public field of an instance refers to a real view in that tree.
 * getRoot returns the LinearLayout at the top.
 */
package lt.fenritro.quick.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import lt.fenritro.quick.R;

public final class ActivityLeadDetailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Public view fields are final and non-null for any instance, because bind verifies each lookup
   * before construction.
   */
  @NonNull
  public final MaterialButton btnCall;

  @NonNull
  public final MaterialButton btnEmail;

  @NonNull
  public final MaterialButton btnSaveTexts;

  @NonNull
  public final MaterialButton btnSms;

  /**
   * Four checkbox fields in all; a caller reads or sets their checked state directly through these
   * references.
   */
  @NonNull
  public final CheckBox chkAutoEmail;

  @NonNull
  public final CheckBox chkAutoSms;

  @NonNull
  public final CheckBox chkSelected;

  @NonNull
  public final CheckBox chkSkip;

  /**
   * Fifteen TextView fields share one type, so the compiler cannot tell them apart when they are
   * passed around.
   */
  @NonNull
  public final TextView detailActionsAt;

  @NonNull
  public final TextView detailAddress;

  @NonNull
  public final TextView detailCategory;

  @NonNull
  public final TextView detailCity;

  @NonNull
  public final TextView detailContact;

  @NonNull
  public final TextView detailEmail;

  @NonNull
  public final TextView detailHours;

  @NonNull
  public final TextView detailName;

  @NonNull
  public final TextView detailPains;

  @NonNull
  public final TextView detailPhone;

  @NonNull
  public final TextView detailSocial;

  @NonNull
  public final TextView detailSource;

  @NonNull
  public final TextView detailWebsite;

  /**
   * emailBodyInput and smsBodyInput are the only EditText views bound here, and so the only fields
   * typed for text entry.
   */
  @NonNull
  public final EditText emailBodyInput;

  @NonNull
  public final EditText smsBodyInput;

  /**
   * The constructor takes the root plus twenty-three views and stores each under the same name;
   * because most parameters are TextView, the argument order in bind must match this list exactly,
   * or two views would be swapped without any compile error.
   */
  private ActivityLeadDetailBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnCall,
      @NonNull MaterialButton btnEmail, @NonNull MaterialButton btnSaveTexts,
      @NonNull MaterialButton btnSms, @NonNull CheckBox chkAutoEmail,
      @NonNull CheckBox chkAutoSms, @NonNull CheckBox chkSelected, @NonNull CheckBox chkSkip,
      @NonNull TextView detailActionsAt, @NonNull TextView detailAddress,
      @NonNull TextView detailCategory, @NonNull TextView detailCity,
      @NonNull TextView detailContact, @NonNull TextView detailEmail,
      @NonNull TextView detailHours, @NonNull TextView detailName,
      @NonNull TextView detailPains, @NonNull TextView detailPhone,
      @NonNull TextView detailSocial, @NonNull TextView detailSource,
      @NonNull TextView detailWebsite, @NonNull EditText emailBodyInput,
      @NonNull EditText smsBodyInput) {
    this.rootView = rootView;
    this.btnCall = btnCall;
    this.btnEmail = btnEmail;
    this.btnSaveTexts = btnSaveTexts;
    this.btnSms = btnSms;
    this.chkAutoEmail = chkAutoEmail;
    this.chkAutoSms = chkAutoSms;
    this.chkSelected = chkSelected;
    this.chkSkip = chkSkip;
    this.detailActionsAt = detailActionsAt;
    this.detailAddress = detailAddress;
    this.detailCategory = detailCategory;
    this.detailCity = detailCity;
    this.detailContact = detailContact;
    this.detailEmail = detailEmail;
    this.detailHours = detailHours;
    this.detailName = detailName;
    this.detailPains = detailPains;
    this.detailPhone = detailPhone;
    this.detailSocial = detailSocial;
    this.detailSource = detailSource;
    this.detailWebsite = detailWebsite;
    this.emailBodyInput = emailBodyInput;
    this.smsBodyInput = smsBodyInput;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLeadDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, leaving the returned tree detached and its layout params unset
    // for any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLeadDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build layout params suited to that
    // parent while leaving the view unattached until the next step.
    View root = inflater.inflate(R.layout.activity_lead_detail, parent, false);
    // If attachToParent is true, parent must not be null, since addView is called on it with no
    // check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLeadDetailBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Every lookup that finds nothing breaks out of this labeled block, skipping construction and
    // landing on the error path with id still set.
    missingId: {
      // id is assigned before each search so a failed one reports its own id; with several views
      // absent, only the first in this order, starting with btnCall, is reported.
      id = R.id.btnCall;
      MaterialButton btnCall = ViewBindings.findChildViewById(rootView, id);
      if (btnCall == null) {
        break missingId;
      }

      id = R.id.btnEmail;
      MaterialButton btnEmail = ViewBindings.findChildViewById(rootView, id);
      if (btnEmail == null) {
        break missingId;
      }

      id = R.id.btnSaveTexts;
      MaterialButton btnSaveTexts = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveTexts == null) {
        break missingId;
      }

      id = R.id.btnSms;
      MaterialButton btnSms = ViewBindings.findChildViewById(rootView, id);
      if (btnSms == null) {
        break missingId;
      }

      id = R.id.chkAutoEmail;
      // findChildViewById is generic, so the CheckBox type comes from this variable; a view with
      // this id of another class would throw ClassCastException at this assignment rather than
      // return null.
      CheckBox chkAutoEmail = ViewBindings.findChildViewById(rootView, id);
      if (chkAutoEmail == null) {
        break missingId;
      }

      id = R.id.chkAutoSms;
      CheckBox chkAutoSms = ViewBindings.findChildViewById(rootView, id);
      if (chkAutoSms == null) {
        break missingId;
      }

      id = R.id.chkSelected;
      CheckBox chkSelected = ViewBindings.findChildViewById(rootView, id);
      if (chkSelected == null) {
        break missingId;
      }

      id = R.id.chkSkip;
      CheckBox chkSkip = ViewBindings.findChildViewById(rootView, id);
      if (chkSkip == null) {
        break missingId;
      }

      // From here fifteen TextView lookups follow in alphabetical id order; a missing one still
      // breaks out with its own id reported.
      id = R.id.detailActionsAt;
      TextView detailActionsAt = ViewBindings.findChildViewById(rootView, id);
      if (detailActionsAt == null) {
        break missingId;
      }

      id = R.id.detailAddress;
      TextView detailAddress = ViewBindings.findChildViewById(rootView, id);
      if (detailAddress == null) {
        break missingId;
      }

      id = R.id.detailCategory;
      TextView detailCategory = ViewBindings.findChildViewById(rootView, id);
      if (detailCategory == null) {
        break missingId;
      }

      id = R.id.detailCity;
      TextView detailCity = ViewBindings.findChildViewById(rootView, id);
      if (detailCity == null) {
        break missingId;
      }

      id = R.id.detailContact;
      TextView detailContact = ViewBindings.findChildViewById(rootView, id);
      if (detailContact == null) {
        break missingId;
      }

      id = R.id.detailEmail;
      TextView detailEmail = ViewBindings.findChildViewById(rootView, id);
      if (detailEmail == null) {
        break missingId;
      }

      id = R.id.detailHours;
      TextView detailHours = ViewBindings.findChildViewById(rootView, id);
      if (detailHours == null) {
        break missingId;
      }

      id = R.id.detailName;
      TextView detailName = ViewBindings.findChildViewById(rootView, id);
      if (detailName == null) {
        break missingId;
      }

      id = R.id.detailPains;
      TextView detailPains = ViewBindings.findChildViewById(rootView, id);
      if (detailPains == null) {
        break missingId;
      }

      id = R.id.detailPhone;
      TextView detailPhone = ViewBindings.findChildViewById(rootView, id);
      if (detailPhone == null) {
        break missingId;
      }

      id = R.id.detailSocial;
      TextView detailSocial = ViewBindings.findChildViewById(rootView, id);
      if (detailSocial == null) {
        break missingId;
      }

      id = R.id.detailSource;
      TextView detailSource = ViewBindings.findChildViewById(rootView, id);
      if (detailSource == null) {
        break missingId;
      }

      id = R.id.detailWebsite;
      TextView detailWebsite = ViewBindings.findChildViewById(rootView, id);
      if (detailWebsite == null) {
        break missingId;
      }

      id = R.id.emailBodyInput;
      // The two editable fields are looked up last, so a layout missing one of them is reported
      // only after every other view was found.
      EditText emailBodyInput = ViewBindings.findChildViewById(rootView, id);
      if (emailBodyInput == null) {
        break missingId;
      }

      id = R.id.smsBodyInput;
      EditText smsBodyInput = ViewBindings.findChildViewById(rootView, id);
      if (smsBodyInput == null) {
        break missingId;
      }

      // All twenty-three views were found; the cast means a tree whose top view is not a
      // LinearLayout fails with ClassCastException instead of being bound.
      return new ActivityLeadDetailBinding((LinearLayout) rootView, btnCall, btnEmail, btnSaveTexts,
          btnSms, chkAutoEmail, chkAutoSms, chkSelected, chkSkip, detailActionsAt, detailAddress,
          detailCategory, detailCity, detailContact, detailEmail, detailHours, detailName,
          detailPains, detailPhone, detailSocial, detailSource, detailWebsite, emailBodyInput,
          smsBodyInput);
    }
    // Resolves the id to its package:type/entry name, ending for example in id/smsBodyInput, so
    // the failure names the view.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here keeps the rule that an instance never holds a null view; the message prefix is
    // fixed and the resource name is appended to it.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
