package com.ralnevia.android.filter;

import jp.co.cyberagent.android.gpuimage.c_2;
import jp.co.cyberagent.android.gpuimage.d_2;
import jp.co.cyberagent.android.gpuimage.f;
import jp.co.cyberagent.android.gpuimage.g;

/**
 * Each constant holds one filter instance created at class load, so every user of a given type
 * shares that same object.
 */
public enum FilterType {

  FILTER_TYPE_NONE("none", new c_2()),
  FILTER_TYPE_SATURATION("saturation", new f(1.75f)),
  FILTER_TYPE_GRAY_SCALE("gray_scale", new d_2()),
  FILTER_TYPE_POSTERIZED("posterized", new g(.3f, 10f));

  private String filterName;
  private c_2 filter;


  /**
   * The constructor stores filterName, but no getter exposes it.
   */
  private FilterType(String filterName, c_2 filter) {
    this.filterName = filterName;
    this.filter = filter;
  }



  public c_2 getFilter() {
    return filter;
  }
}
