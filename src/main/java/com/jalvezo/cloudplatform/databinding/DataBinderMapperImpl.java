/*
 * Maps a layout id to a new binding over an already inflated root view. The tag check comes first,
 * so a view from the wrong layout is rejected before any class is built. After that, a chain of id
 * comparisons picks one of ten binding classes.
 */
package com.jalvezo.cloudplatform.databinding;

import android.databinding.DataBinderMapper;
import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;

import com.jalvezo.cloudplatform.R;

/**
 * Picks the binding class for a layout id, after checking that the view's tag names that layout.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    Object tag = view.getTag();
    String name = view.getResources().getResourceEntryName(layoutId);
    // For R.layout.a_mass the entry name is a_mass, so the tag must be exactly "layout/a_mass_0".
    // A null or any other tag throws.
    if (!("layout/" + name + "_0").equals(tag)) {
      throw new IllegalArgumentException("The tag for " + name + " is invalid. Received: " + tag);
    }
    if (layoutId == R.layout.a_equipment) return new AEquipmentBindingImpl(component, view);
    if (layoutId == R.layout.a_lay0) return new ALay0BindingImpl(component, view);
    if (layoutId == R.layout.a_mass) return new AMassBindingImpl(component, view);
    if (layoutId == R.layout.a_templet_load) return new ATempletLoadBindingImpl(component, view);
    if (layoutId == R.layout.item_select) return new ItemSelectBindingImpl(component, view);
    if (layoutId == R.layout.select_yds) return new SelectYdsBindingImpl(component, view);
    if (layoutId == R.layout.activity_setting) return new ActivitySettingBinding(component, view);
    if (layoutId == R.layout.item_mass) return new ItemMassBinding(component, view);
    if (layoutId == R.layout.item_equipment_select) return new ItemEquipmentSelectBinding(component, view);
    if (layoutId == R.layout.d_linkagecontentlist) return new DLinkagecontentlistBinding(component, view);
    // An id not listed above yields null rather than an exception.
    return null;
  }
}
