/*
 * Inflates the task screen's layout and keeps typed references to its root and its four child
 * views. inflate loads the layout and hands it to bind, which looks up each child by id. If any
 * child is absent, bind throws with that id's resource name, so every field is non-null once an
 * instance exists.
 */
package lt.fenritro.quick.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import lt.fenritro.quick.R;

/**
 * Holds one reference to each view with an ID in activity_main, under a LinearLayout root.
 */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnAddTask;

  @NonNull
  public final EditText taskInput;

  @NonNull
  public final ListView tasksList;

  @NonNull
  public final TextView tasksStatus;

  /**
   * Private, so instances come only from bind.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnAddTask,
      @NonNull EditText taskInput, @NonNull ListView tasksList, @NonNull TextView tasksStatus) {
    this.rootView = rootView;
    this.btnAddTask = btnAddTask;
    this.taskInput = taskInput;
    this.tasksList = tasksList;
    this.tasksStatus = tasksStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated unattached and then added by hand, so the returned root is the
    // layout's own root view. attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each lookup, so a break leaves it naming the absent view. Only full success
    // returns inside the block.
    missingId: {
      id = R.id.btnAddTask;
      MaterialButton btnAddTask = ViewBindings.findChildViewById(rootView, id);
      if (btnAddTask == null) {
        break missingId;
      }

      id = R.id.taskInput;
      EditText taskInput = ViewBindings.findChildViewById(rootView, id);
      if (taskInput == null) {
        break missingId;
      }

      id = R.id.tasksList;
      ListView tasksList = ViewBindings.findChildViewById(rootView, id);
      if (tasksList == null) {
        break missingId;
      }

      id = R.id.tasksStatus;
      TextView tasksStatus = ViewBindings.findChildViewById(rootView, id);
      if (tasksStatus == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws.
      return new ActivityMainBinding((LinearLayout) rootView, btnAddTask, taskInput, tasksList,
          tasksStatus);
    }
    // getResourceName gives the "package:id/name" form used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
