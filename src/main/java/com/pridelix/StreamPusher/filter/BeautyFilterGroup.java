/*
 * Filter group that by default chains a BilateralBlurFilter built from the given shaders, then a
 * GPUImageSkinWhitenFilter; the list constructor takes any filters.
 */
package com.pridelix.StreamPusher.filter;

import com.pridelix.StreamPusher.filter.base.FilterGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BeautyFilterGroup extends FilterGroup {
    public BeautyFilterGroup(String vs, String fs) {
        super(new ArrayList<>(Arrays.asList(new BilateralBlurFilter(vs, fs), new GPUImageSkinWhitenFilter(null))));
    }

    public BeautyFilterGroup(List list) {
        super(list);
    }
}
