package com.pridelix.StreamPusher.filter.base;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Effects drawn one after another, each into its own framebuffer; the group's output is the last
 * one's. Init, sizes, level and destroy go to every member.
 */
public class FilterGroup extends Effect {
    private final List<Effect> filters = new ArrayList<>();

    public FilterGroup(List list) {
        super(null, null);
        for (Object filter : list) {
            filters.add((Effect) filter);
        }
    }

    @Override
    protected void onInit() {
        for (Effect filter : filters) {
            filter.init();
        }
    }

    @Override
    protected void onDestroy() {
        for (Effect filter : filters) {
            filter.destroy();
        }
    }

    /**
     * True when there are members and every one of them linked.
     */
    @Override
    public boolean isInitialized() {
        for (Effect filter : filters) {
            if (!filter.isInitialized()) {
                return false;
            }
        }
        return !filters.isEmpty();
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        for (Effect filter : filters) {
            filter.onOutputSizeChanged(width, height);
        }
    }

    @Override
    public void onDisplaySizeChanged(int width, int height) {
        for (Effect filter : filters) {
            filter.onDisplaySizeChanged(width, height);
        }
    }

    @Override
    public void setLevel(int level) {
        for (Effect filter : filters) {
            filter.setLevel(level);
        }
    }

    @Override
    public int onDrawFrame(int tex, FloatBuffer cube, FloatBuffer coords) {
        int output = tex;
        for (Effect filter : filters) {
            output = filter.onDrawFrame(output, cube, coords);
        }
        return output;
    }
}
