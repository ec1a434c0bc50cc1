/*
 * Binds one row of a list showing a drug: brand, pack and meta texts plus barcode and pack images.
 * A row is made either by inflate, which then calls bind, or by passing an already inflated root
 * straight to bind. bind checks the five children in a fixed order, and the holder is built only
 * when none of them is missing.
 */
package it.synoren.medicinali.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import it.synoren.medicinali.R;

public final class ItemDrugBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView barcode;

  @NonNull
  public final TextView brand;

  @NonNull
  public final TextView meta;

  @NonNull
  public final TextView pack;

  @NonNull
  public final ImageView packImage;

  /**
   * Private, so a holder only exists after bind's checks have passed.
   */
  private ItemDrugBinding(@NonNull LinearLayout rootView, @NonNull ImageView barcode,
      @NonNull TextView brand, @NonNull TextView meta, @NonNull TextView pack,
      @NonNull ImageView packImage) {
    this.rootView = rootView;
    this.barcode = barcode;
    this.brand = brand;
    this.meta = meta;
    this.pack = pack;
    this.packImage = packImage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDrugBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the inflater has nothing to build layout params against, so the root's
    // layout_ attributes are dropped. Inside a list the three-argument overload with the list as
    // parent keeps them.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDrugBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The false here stops the inflater from attaching. Attaching, when asked for, is done once by
    // addView and needs a non-null parent.
    View root = inflater.inflate(R.layout.item_drug, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDrugBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its id.
    int id;
    // A break leaves id at the lookup that failed. If barcode and pack are both missing, only
    // barcode is reported, because it is checked first.
    missingId: {
      id = R.id.barcode;
      ImageView barcode = ViewBindings.findChildViewById(rootView, id);
      if (barcode == null) {
        break missingId;
      }

      id = R.id.brand;
      TextView brand = ViewBindings.findChildViewById(rootView, id);
      if (brand == null) {
        break missingId;
      }

      id = R.id.meta;
      TextView meta = ViewBindings.findChildViewById(rootView, id);
      if (meta == null) {
        break missingId;
      }

      id = R.id.pack;
      TextView pack = ViewBindings.findChildViewById(rootView, id);
      if (pack == null) {
        break missingId;
      }

      id = R.id.packImage;
      ImageView packImage = ViewBindings.findChildViewById(rootView, id);
      if (packImage == null) {
        break missingId;
      }

      // Throws ClassCastException if the row root is not a LinearLayout.
      return new ItemDrugBinding((LinearLayout) rootView, barcode, brand, meta, pack, packImage);
    }
    // getResourceName makes the exception message show the id by name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
