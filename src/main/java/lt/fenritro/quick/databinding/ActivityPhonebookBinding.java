/*
 * Inflates the phonebook screen's layout and keeps typed references to its LinearLayout root, the
 * category and city spinners, the leads RecyclerView, the list meta text and the search input.
 * Both inflate paths end in bind, which resolves the five children in order. bind throws naming
 * the first child it cannot find, so a constructed binding never holds a null view.
 */
package lt.fenritro.quick.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import lt.fenritro.quick.R;

/**
 * Holds one reference to each view with an ID in activity_phonebook, under a LinearLayout root.
 */
public final class ActivityPhonebookBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Spinner categorySpinner;

  @NonNull
  public final Spinner citySpinner;

  @NonNull
  public final RecyclerView leadsList;

  @NonNull
  public final TextView listMeta;

  @NonNull
  public final EditText searchInput;

  /**
   * Reachable only through bind, after every lookup has succeeded.
   */
  private ActivityPhonebookBinding(@NonNull LinearLayout rootView, @NonNull Spinner categorySpinner,
      @NonNull Spinner citySpinner, @NonNull RecyclerView leadsList, @NonNull TextView listMeta,
      @NonNull EditText searchInput) {
    this.rootView = rootView;
    this.categorySpinner = categorySpinner;
    this.citySpinner = citySpinner;
    this.leadsList = leadsList;
    this.listMeta = listMeta;
    this.searchInput = searchInput;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPhonebookBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching; the caller places getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPhonebookBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here and adding the view afterwards means bind always receives the layout's
    // root rather than the parent. parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_phonebook, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPhonebookBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step records id first. A failed lookup breaks out with that id still set, and reaching
    // the end returns the binding.
    missingId: {
      id = R.id.categorySpinner;
      Spinner categorySpinner = ViewBindings.findChildViewById(rootView, id);
      if (categorySpinner == null) {
        break missingId;
      }

      id = R.id.citySpinner;
      Spinner citySpinner = ViewBindings.findChildViewById(rootView, id);
      if (citySpinner == null) {
        break missingId;
      }

      id = R.id.leadsList;
      RecyclerView leadsList = ViewBindings.findChildViewById(rootView, id);
      if (leadsList == null) {
        break missingId;
      }

      id = R.id.listMeta;
      TextView listMeta = ViewBindings.findChildViewById(rootView, id);
      if (listMeta == null) {
        break missingId;
      }

      id = R.id.searchInput;
      EditText searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      // A root of any other class makes this cast throw ClassCastException.
      return new ActivityPhonebookBinding((LinearLayout) rootView, categorySpinner, citySpinner,
          leadsList, listMeta, searchInput);
    }
    // Turns the numeric id into its resource name, so the exception says which view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
