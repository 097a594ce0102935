/*
 * Pairs each filter choice with a name and one GPUImage filter built when the enum loads, so every
 * caller of getFilter for a constant receives that same instance.
 */
package com.ralnevia.android.filter;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageToonFilter;

public enum FilterType {

  FILTER_TYPE_NONE("none", new GPUImageFilter()),
  FILTER_TYPE_SATURATION("saturation", new GPUImageSaturationFilter(1.75f)),
  FILTER_TYPE_GRAY_SCALE("gray_scale", new GPUImageGrayscaleFilter()),
  /**
   * The toon filter is built with threshold 0.3 and 10 quantization levels.
   */
  FILTER_TYPE_POSTERIZED("posterized", new GPUImageToonFilter(.3f, 10f));

  private String filterName;
  private GPUImageFilter filter;


  private FilterType(String filterName, GPUImageFilter filter) {
    this.filterName = filterName;
    this.filter = filter;
  }



  public GPUImageFilter getFilter() {
    return filter;
  }
}
