/*
 * Maps layout resource ids and view tags to generated data-binding classes for three layouts.
 * getDataBinder first turns a resource id into a small local constant through
 * INTERNAL_LAYOUT_ID_LOOKUP, then checks the root view's tag before it builds the matching
 * binding. getLayoutId does the reverse lookup, from tag to resource id. Binding variable ids
 * resolve through InnerBrLookup, and collectDependencies adds the base adapters mapper to the
 * mappers this one reports.
 */
package de.zalratec.zenritro;

import android.databinding.DataBinderMapper;
import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import de.zalratec.zenritro.databinding.ErrorActivityBindingImpl;
import de.zalratec.zenritro.databinding.FirstStartActivityBindingImpl;
import de.zalratec.zenritro.databinding.ToastBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final int LAYOUT_ERRORACTIVITY = 1;

  private static final int LAYOUT_FIRSTSTARTACTIVITY = 2;

  private static final int LAYOUT_TOAST = 3;

  /**
   * Keys are R.layout ids and values are the local constants 1 to 3; SparseIntArray.get returns 0
   * for an unknown key, which is why the constants start at 1.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(3);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(de.zalratec.zenritro.R.layout.error_activity, LAYOUT_ERRORACTIVITY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(de.zalratec.zenritro.R.layout.first_start_activity, LAYOUT_FIRSTSTARTACTIVITY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(de.zalratec.zenritro.R.layout.toast, LAYOUT_TOAST);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // A result of 0 means the layout is not one of the three mapped here, so control falls through
    // to return null.
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // The tag must equal the layout name plus "_0" exactly; for example, error_activity with any
      // other tag throws rather than returning null.
      switch(localizedLayoutId) {
        case  LAYOUT_ERRORACTIVITY: {
          if ("layout/error_activity_0".equals(tag)) {
            return new ErrorActivityBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for error_activity is invalid. Received: " + tag);
        }
        case  LAYOUT_FIRSTSTARTACTIVITY: {
          if ("layout/first_start_activity_0".equals(tag)) {
            return new FirstStartActivityBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for first_start_activity is invalid. Received: " + tag);
        }
        case  LAYOUT_TOAST: {
          if ("layout/toast_0".equals(tag)) {
            return new ToastBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for toast is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty array returns null before any lookup or tag check.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // No case is listed, so a known layout that passes the tag check still ends in null.
      switch(localizedLayoutId) {
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // An unknown tag gives 0, the same result as a null tag.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Only id 0 is registered, as "_all"; SparseArray.get returns null for any other id.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new com.android.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(2);

    static {
      sKeys.put(0, "_all");
    }
  }

  /**
   * Holds the tags that getDataBinder checks, each mapped back to its R.layout id.
   */
  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(3);

    static {
      sKeys.put("layout/error_activity_0", de.zalratec.zenritro.R.layout.error_activity);
      sKeys.put("layout/first_start_activity_0", de.zalratec.zenritro.R.layout.first_start_activity);
      sKeys.put("layout/toast_0", de.zalratec.zenritro.R.layout.toast);
    }
  }
}
