// Stand-in for Google Maps' MapView: the real one renders through Google Play services, which no
// host here has. It draws nothing and hands its GoogleMap, which keeps what was drawn, to
// getMapAsync callbacks once the view is attached.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap(this);
    private boolean destroyed;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        post(() -> {
            if (!destroyed) callback.onMapReady(map);
        });
    }

    // The lifecycle calls drive the renderer, which the stand-in has not got.
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    // A destroyed map hands itself to no callback still waiting.
    public void onDestroy() {
        destroyed = true;
    }

    public void onLowMemory() {
    }
}
