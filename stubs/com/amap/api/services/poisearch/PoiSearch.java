// A stand-in for the AMap search SDK, written from the app's callers (com/hm/amap/search/PoiSearchController.kt,
// ui/activity/message/adapter/LocationItemProvider.kt). Answers come from the place set in
// com.amap.api.location.StubPlace (system properties), not from a network service.
// Keyword search: the set place is the one point of interest there is. It is found (on the first
// page, number 0 as the app counts) when the keyword is empty or part of its building, street or address, and the query's city
// is empty or the place's city, city code or ad code. searchPOIAsyn answers through the main looper
// with code 1000 and a result holding the same Query object.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.amap.api.location.StubPlace;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import java.util.ArrayList;

public class PoiSearch {
    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int errorCode);

        void onPoiItemSearched(PoiItem item, int errorCode);
    }

    public static class Query {
        private final String query, category, city;
        private int pageNum, pageSize = 20;

        public Query(String query, String category, String city) {
            this.query = query;
            this.category = category;
            this.city = city;
        }

        public int getPageNum() { return pageNum; }
        public void setPageNum(int pageNum) { this.pageNum = pageNum; }
        public int getPageSize() { return pageSize; }
        public void setPageSize(int pageSize) { this.pageSize = pageSize; }
    }

    private final Query query;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) { this.query = query; }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) { this.listener = listener; }

    public void searchPOIAsyn() {
        ArrayList<PoiItem> pois = new ArrayList<>();
        String k = query.query == null ? "" : query.query, c = query.city == null ? "" : query.city;
        boolean cityOk = c.isEmpty() || c.equals(StubPlace.city()) || c.equals(StubPlace.cityCode()) || c.equals(StubPlace.adCode());
        boolean keyOk = k.isEmpty() || StubPlace.address().contains(k);
        if (query.pageNum <= 0 && query.pageSize > 0 && cityOk && keyOk)
            pois.add(new PoiItem(StubPlace.province(), StubPlace.city(), StubPlace.adCode(), StubPlace.building(),
                    StubPlace.address(), new LatLonPoint(StubPlace.latitude(), StubPlace.longitude())));
        PoiResult result = new PoiResult(query, pois);
        OnPoiSearchListener l = listener;
        new Handler(Looper.getMainLooper()).post(() -> { if (l != null) l.onPoiSearched(result, 1000); });
    }
}
