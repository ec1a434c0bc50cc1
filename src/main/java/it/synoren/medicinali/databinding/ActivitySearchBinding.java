/*
 * Binds the search screen's seven views: the query field, the manual, photo, scan and search
 * buttons, the message text and the results list. Creating the view through inflate and wrapping
 * an existing view through bind take the same path, since inflate hands its root to bind. bind
 * checks every child before anything is built, so a holder never carries a null field. If any id
 * is missing it throws, naming only the first absent view in lookup order.
 */
package it.synoren.medicinali.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import it.synoren.medicinali.R;

public final class ActivitySearchBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton manualButton;

  @NonNull
  public final TextView message;

  @NonNull
  public final MaterialButton photoButton;

  @NonNull
  public final EditText query;

  @NonNull
  public final RecyclerView results;

  @NonNull
  public final MaterialButton scanButton;

  @NonNull
  public final MaterialButton searchButton;

  /**
   * Private. bind is the only caller and passes views it has already checked.
   */
  private ActivitySearchBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton manualButton, @NonNull TextView message,
      @NonNull MaterialButton photoButton, @NonNull EditText query, @NonNull RecyclerView results,
      @NonNull MaterialButton scanButton, @NonNull MaterialButton searchButton) {
    this.rootView = rootView;
    this.manualButton = manualButton;
    this.message = message;
    this.photoButton = photoButton;
    this.query = query;
    this.results = results;
    this.scanButton = scanButton;
    this.searchButton = searchButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets the parent but never attaches to it, so a root is added at most once, by
    // addView below. Passing attachToParent true with a null parent makes addView throw.
    View root = inflater.inflate(R.layout.activity_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySearchBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its id.
    int id;
    // Each block stores the next id before its lookup, so at any break id names the view just
    // found missing. With message present but photoButton missing, the loop stops at the third
    // lookup and the exception names photoButton; query, results, scanButton and searchButton are
    // never looked up.
    missingId: {
      id = R.id.manualButton;
      MaterialButton manualButton = ViewBindings.findChildViewById(rootView, id);
      if (manualButton == null) {
        break missingId;
      }

      id = R.id.message;
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.photoButton;
      MaterialButton photoButton = ViewBindings.findChildViewById(rootView, id);
      if (photoButton == null) {
        break missingId;
      }

      id = R.id.query;
      // findChildViewById returns the view as the declared field type. A layout view of another
      // class under this id fails with a cast error, not the missing-view exception.
      EditText query = ViewBindings.findChildViewById(rootView, id);
      if (query == null) {
        break missingId;
      }

      id = R.id.results;
      RecyclerView results = ViewBindings.findChildViewById(rootView, id);
      if (results == null) {
        break missingId;
      }

      id = R.id.scanButton;
      MaterialButton scanButton = ViewBindings.findChildViewById(rootView, id);
      if (scanButton == null) {
        break missingId;
      }

      id = R.id.searchButton;
      MaterialButton searchButton = ViewBindings.findChildViewById(rootView, id);
      if (searchButton == null) {
        break missingId;
      }

      // Reached only when all seven lookups succeeded. The cast needs the layout root to be a
      // LinearLayout.
      return new ActivitySearchBinding((LinearLayout) rootView, manualButton, message, photoButton,
          query, results, scanButton, searchButton);
    }
    // Turns the failed numeric id into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
