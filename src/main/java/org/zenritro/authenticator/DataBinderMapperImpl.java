/*
 * Maps layout resource ids and view tags to generated binding classes for three layouts. A static
 * table turns each R.layout id into a small local id. getDataBinder switches on that local id,
 * checks the root view's tag and builds the matching binding. getLayoutId goes the other way, from
 * tag to R.layout id, while convertBrIdToString and collectDependencies answer the data-binding
 * runtime's other lookups.
 */
package org.zenritro.authenticator;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.zenritro.authenticator.databinding.ErrorActivityBindingImpl;
import org.zenritro.authenticator.databinding.FirstStartActivityBindingImpl;
import org.zenritro.authenticator.databinding.ToastBindingImpl;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final int LAYOUT_ERRORACTIVITY = 1;

  private static final int LAYOUT_FIRSTSTARTACTIVITY = 2;

  private static final int LAYOUT_TOAST = 3;

  /**
   * Keys are R.layout ids and values are the local ids 1 to 3. SparseIntArray.get yields 0 for a
   * missing key, which is why no layout uses 0 as its local id.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(3);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(org.zenritro.authenticator.R.layout.error_activity, LAYOUT_ERRORACTIVITY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(org.zenritro.authenticator.R.layout.first_start_activity, LAYOUT_FIRSTSTARTACTIVITY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(org.zenritro.authenticator.R.layout.toast, LAYOUT_TOAST);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // A value of 0 means the layout is not one of these three, so the method falls through and
    // returns null: this mapper has no binding for it.
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // Each layout's root is expected to carry a tag naming its layout, always ending in _0 here;
      // a view without any tag cannot be matched.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ERRORACTIVITY: {
          // For example, a view inflated from error_activity must carry the tag
          // layout/error_activity_0. Any other tag for that layout is rejected below rather than
          // producing a mismatched binding.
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
    // A null or empty array has no root view to read a tag from, so nothing is bound.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // The switch has no cases, so for a known layout this overload only checks that the first
      // view is tagged and then returns null.
      switch(localizedLayoutId) {
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // 0 is the not-found result, used both for a null tag and, below, for a tag missing from the
    // table.
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Only local id 0, the _all entry, has a name; SparseArray.get returns null for any other id.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    // Adds the mapper from the data-binding base adapters library so its bindings are looked up as
    // well.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Holder class: the JVM builds its table only when the class is first used, that is, on the
   * first BR name request.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(1);

    static {
      sKeys.put(0, "_all");
    }
  }

  /**
   * Reverse of INTERNAL_LAYOUT_ID_LOOKUP, keyed by the same tag strings getDataBinder accepts, and
   * likewise built on first use.
   */
  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(3);

    static {
      sKeys.put("layout/error_activity_0", org.zenritro.authenticator.R.layout.error_activity);
      sKeys.put("layout/first_start_activity_0", org.zenritro.authenticator.R.layout.first_start_activity);
      sKeys.put("layout/toast_0", org.zenritro.authenticator.R.layout.toast);
    }
  }
}
