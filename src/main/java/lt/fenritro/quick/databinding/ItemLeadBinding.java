/*
 * Inflates one lead row and keeps typed references to its name and meta texts, its phone and email
 * badges, and its selection checkbox. When a parent is passed without attaching, LayoutInflater
 * still uses it to give the row layout params. bind then finds the five children by id and throws
 * naming the first one absent, so every field is non-null.
 */
package lt.fenritro.quick.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import lt.fenritro.quick.R;

/**
 * Holds one reference to each view with an ID in item_lead, one list row under a LinearLayout
 * root.
 */
public final class ItemLeadBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView badgeEmail;

  @NonNull
  public final TextView badgePhone;

  @NonNull
  public final TextView metaText;

  @NonNull
  public final TextView nameText;

  @NonNull
  public final CheckBox selectCheck;

  /**
   * Only bind calls this, once all five views are found.
   */
  private ItemLeadBinding(@NonNull LinearLayout rootView, @NonNull TextView badgeEmail,
      @NonNull TextView badgePhone, @NonNull TextView metaText, @NonNull TextView nameText,
      @NonNull CheckBox selectCheck) {
    this.rootView = rootView;
    this.badgeEmail = badgeEmail;
    this.badgePhone = badgePhone;
    this.metaText = metaText;
    this.nameText = nameText;
    this.selectCheck = selectCheck;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLeadBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent, so the row's root gets no layout params from one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLeadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true adds the row to parent right away, and then parent must be non-null;
    // false leaves adding to the caller.
    View root = inflater.inflate(R.layout.item_lead, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLeadBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labeled block lets any failed lookup jump past the return with id still naming that
    // view.
    missingId: {
      id = R.id.badgeEmail;
      TextView badgeEmail = ViewBindings.findChildViewById(rootView, id);
      if (badgeEmail == null) {
        break missingId;
      }

      id = R.id.badgePhone;
      TextView badgePhone = ViewBindings.findChildViewById(rootView, id);
      if (badgePhone == null) {
        break missingId;
      }

      id = R.id.metaText;
      TextView metaText = ViewBindings.findChildViewById(rootView, id);
      if (metaText == null) {
        break missingId;
      }

      id = R.id.nameText;
      TextView nameText = ViewBindings.findChildViewById(rootView, id);
      if (nameText == null) {
        break missingId;
      }

      id = R.id.selectCheck;
      CheckBox selectCheck = ViewBindings.findChildViewById(rootView, id);
      if (selectCheck == null) {
        break missingId;
      }

      // Throws ClassCastException if the row's root is not a LinearLayout.
      return new ItemLeadBinding((LinearLayout) rootView, badgeEmail, badgePhone, metaText,
          nameText, selectCheck);
    }
    // getResourceName expands the id into a readable name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
