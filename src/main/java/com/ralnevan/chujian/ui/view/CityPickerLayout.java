/*
 * A two-wheel province and city picker view. The constructor reads the unlimited attribute and
 * loads the province list, putting "不限" in front when that attribute is set. onFinishInflate
 * inflates the layout, binds both wheels and selects the first province with its cities. The
 * selection listeners keep the city wheel and the stored indices in step and report each change to
 * an OnChangedListener. setDefault, getProvince and getCity depend on the wheels, so they only
 * work once inflation has finished.
 */
package com.ralnevan.chujian.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.appcompat.widget.TintTypedArray;

import com.hm.library.ui.resource.view.WheelView;
import com.ralnevan.chujian.R;
import com.ralnevan.chujian.ui.bean.CityData;
import com.ralnevan.chujian.util.CityUtil;

import java.util.ArrayList;

public class CityPickerLayout extends LinearLayout {

    private WheelView mProvincePicker, mCityPicker;

    /**
     * The last reported positions; endSelect compares the wheel's id against these so that
     * repeated callbacks for the same item are ignored.
     */
    private int mCurrProvinceIndex = 0, mCurrCityIndex = 0;


    private ArrayList<Object> mProvinceList = new ArrayList<>();

    /**
     * When true, the province list begins with the "不限" entry; it is read from styleable index 0.
     */
    private boolean unlimited;

    private OnChangedListener listener;

    public CityPickerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initattrs(attrs);
        getAreaInfo();
    }

    public void setListener(OnChangedListener listener) {
        this.listener = listener;
    }

    private void initattrs(AttributeSet attrs) {

        TintTypedArray a = TintTypedArray.obtainStyledAttributes(getContext(), attrs, R.styleable.CityPickerLayout);

        // Falls back to the field's current value, false, when the attribute is absent.
        unlimited = a.getBoolean(0, unlimited);

        a.recycle();
    }

    /**
     * 获取省、市数据
     */
    private void getAreaInfo() {
        mProvinceList = CityUtil.INSTANCE.getProvinces();
        if (unlimited) {
            // The insert is skipped when the list already starts with "不限", so the entry never
            // appears twice at index 0.
            if (mProvinceList.size() > 0 && "不限".equals(mProvinceList.get(0))) {
                return;
            }
            mProvinceList.add(0, "不限");
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The layout must supply province_wv and city_wv; until this runs, both wheel fields are
        // null.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_city_picker, this);

        mProvincePicker = (WheelView) findViewById(R.id.province_wv);
        mCityPicker = (WheelView) findViewById(R.id.city_wv);
        mProvincePicker.setData(mProvinceList);
        // Selects the first entry and loads its cities, so with unlimited set the wheel opens on
        // "不限".
        setDefault(0, 0);

        mProvincePicker.setOnSelectListener(new WheelView.OnSelectListener() {

            @Override
            public void endSelect(int id, Object text) {
                if (text == null)// 防止清空数据时崩溃
                    return;
                try {
                    // Only a different province index reloads the cities; landing on the same
                    // province again does nothing.
                    if (mCurrProvinceIndex != id) {
                        mCurrProvinceIndex = id;
                        String selectedProvince = mProvincePicker.getSelectedText();
                        if (TextUtils.isEmpty(selectedProvince)) {
                            return;
                        }
                        // The lookup uses the list entry at id rather than the wheel text. With
                        // unlimited set, position 0 passes "不限" to getCityByProvince.
                        ArrayList<Object> data = CityUtil.INSTANCE.getCityByProvince(mProvinceList.get(id).toString());
                        // A province with no cities is reported with an empty city, and the city
                        // wheel is emptied.
                        if (data.size() == 0) {
                            mCityPicker.setData(data);
                            mCurrCityIndex = 0;
                            if (listener != null) {
                                listener.onChanged(mProvinceList.get(id).toString(), "");
                            }
                            return;
                        }
                        mCityPicker.setData(data);
                        // Resetting the city wheel to its first item keeps mCurrCityIndex, set to
                        // 0 below, matching the wheel.
                        mCityPicker.setDefault(0);
                        mCurrCityIndex = 0;

                        if (listener != null) {
                            listener.onChanged(mProvinceList.get(id).toString(), mCityPicker.getSelectedText());
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void selecting(int id, Object text) {

            }
        });

        mCityPicker.setOnSelectListener(new WheelView.OnSelectListener() {

            @Override
            public void endSelect(int id, Object text) {
                if (text == null)// 防止清空数据时崩溃
                    return;
                if (mCurrCityIndex != id) {
                    mCurrCityIndex = id;
                    String selectedCity = mCityPicker.getSelectedText();
                    if (TextUtils.isEmpty(selectedCity))
                        return;
                    // When id is larger than the list size, the wheel is moved to its last item,
                    // while the listener still receives the city text read above.
                    if (id > Integer.valueOf(mCityPicker.getListSize()))
                        mCityPicker.setDefault(mCityPicker.getListSize() - 1);
                    if (listener != null) {
                        listener.onChanged(mProvincePicker.getSelectedText(), selectedCity);
                    }
                }

            }

            @Override
            public void selecting(int id, Object text) {
            }
        });
    }

    /**
     * 设置默认显示数据
     */
    public void setDefault(int provincePosition, int cityPosition) {
        // The indices are stored only after both wheels accept the positions. If a lookup throws,
        // for example because provincePosition is out of range, the exception is printed and the
        // earlier indices remain.
        try {

            mProvincePicker.setDefault(provincePosition);
            String province = mProvinceList.get(provincePosition).toString();
            mCityPicker.setData(CityUtil.INSTANCE.getCityByProvince(province));

            mCityPicker.setDefault(cityPosition);

            mCurrProvinceIndex = provincePosition;
            mCurrCityIndex = cityPosition;


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 获取省
     */
    public String getProvince() {
        if (mProvincePicker == null) {
            return null;
        }
        return mProvincePicker.getSelectedText();
    }

    /**
     * 获取市
     */
    public CityData getCity() {
        if (mCityPicker == null) {
            return null;
        }

        // Reads the item at the stored index rather than asking the wheel, and casts it to
        // CityData.
        return (CityData) mCityPicker.getItem(mCurrCityIndex);
    }


    /**
     * 监听选择条件变化,目前到市区
     */
    public interface OnChangedListener {

        /**
         * city is "" when the chosen province has no cities.
         */
        void onChanged(String province, String city);
    }

}
