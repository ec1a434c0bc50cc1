/*
 * Binds one medication card. The card has brand, detail, flag, on-hand, shortfall and count texts,
 * a timer count and label pair, and take, blister and restock buttons. inflate creates the card
 * view and passes it to bind, and bind can also wrap a card inflated elsewhere. bind checks all
 * eleven children in a fixed order before building the holder, so adapter code can use every field
 * without null checks. Unlike the LinearLayout bindings here, this one expects a MaterialCardView
 * as the layout root and exposes that type through getRoot.
 */
package it.synoren.medicinali.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import it.synoren.medicinali.R;

public final class ItemMedicationBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton blisterButton;

  @NonNull
  public final TextView brand;

  @NonNull
  public final TextView count;

  @NonNull
  public final TextView detail;

  @NonNull
  public final TextView flag;

  @NonNull
  public final TextView onHand;

  @NonNull
  public final MaterialButton restockButton;

  @NonNull
  public final TextView shortfall;

  @NonNull
  public final MaterialButton takeButton;

  @NonNull
  public final TextView timerCount;

  @NonNull
  public final TextView timerLabel;

  /**
   * Private; every argument has been checked non-null by bind before this runs.
   */
  private ItemMedicationBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialButton blisterButton, @NonNull TextView brand, @NonNull TextView count,
      @NonNull TextView detail, @NonNull TextView flag, @NonNull TextView onHand,
      @NonNull MaterialButton restockButton, @NonNull TextView shortfall,
      @NonNull MaterialButton takeButton, @NonNull TextView timerCount,
      @NonNull TextView timerLabel) {
    this.rootView = rootView;
    this.blisterButton = blisterButton;
    this.brand = brand;
    this.count = count;
    this.detail = detail;
    this.flag = flag;
    this.onHand = onHand;
    this.restockButton = restockButton;
    this.shortfall = shortfall;
    this.takeButton = takeButton;
    this.timerCount = timerCount;
    this.timerLabel = timerLabel;
  }

  /**
   * Returns MaterialCardView rather than View, so callers can use card-specific methods on the
   * root without casting.
   */
  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMedicationBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the root's layout_ attributes are not turned into layout params. A card
    // inflated for a list should go through the overload below with the list as parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMedicationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here. When attachToParent is true, addView attaches
    // the card once, and the parent must not be null.
    View root = inflater.inflate(R.layout.item_medication, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMedicationBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its id.
    int id;
    // The eleven lookups run alphabetically by field name, and each sets id first. Any missing
    // view breaks out at once with id naming it. If shortfall and timerLabel were both absent, the
    // break happens at the eighth lookup with id set to R.id.shortfall. Only shortfall appears in
    // the message, and the remaining three lookups are skipped.
    missingId: {
      id = R.id.blisterButton;
      MaterialButton blisterButton = ViewBindings.findChildViewById(rootView, id);
      if (blisterButton == null) {
        break missingId;
      }

      id = R.id.brand;
      TextView brand = ViewBindings.findChildViewById(rootView, id);
      if (brand == null) {
        break missingId;
      }

      id = R.id.count;
      TextView count = ViewBindings.findChildViewById(rootView, id);
      if (count == null) {
        break missingId;
      }

      id = R.id.detail;
      TextView detail = ViewBindings.findChildViewById(rootView, id);
      if (detail == null) {
        break missingId;
      }

      id = R.id.flag;
      TextView flag = ViewBindings.findChildViewById(rootView, id);
      if (flag == null) {
        break missingId;
      }

      id = R.id.onHand;
      TextView onHand = ViewBindings.findChildViewById(rootView, id);
      if (onHand == null) {
        break missingId;
      }

      id = R.id.restockButton;
      MaterialButton restockButton = ViewBindings.findChildViewById(rootView, id);
      if (restockButton == null) {
        break missingId;
      }

      id = R.id.shortfall;
      TextView shortfall = ViewBindings.findChildViewById(rootView, id);
      if (shortfall == null) {
        break missingId;
      }

      id = R.id.takeButton;
      MaterialButton takeButton = ViewBindings.findChildViewById(rootView, id);
      if (takeButton == null) {
        break missingId;
      }

      id = R.id.timerCount;
      TextView timerCount = ViewBindings.findChildViewById(rootView, id);
      if (timerCount == null) {
        break missingId;
      }

      id = R.id.timerLabel;
      TextView timerLabel = ViewBindings.findChildViewById(rootView, id);
      if (timerLabel == null) {
        break missingId;
      }

      // Reached only after all eleven views were found. The cast needs the layout root to be a
      // MaterialCardView and otherwise throws ClassCastException.
      return new ItemMedicationBinding((MaterialCardView) rootView, blisterButton, brand, count,
          detail, flag, onHand, restockButton, shortfall, takeButton, timerCount, timerLabel);
    }
    // The failed id is turned into its resource name so the exception says which view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
