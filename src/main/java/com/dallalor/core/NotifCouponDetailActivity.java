/*
 * Shows coupon details for a notification by looking up the coupon by id in a static map, filled
 * by addCoupon, before the parent's onCreate runs.
 */
package com.dallalor.core;

import android.os.Bundle;

import com.dallalor.obj.CouponsSearch_Result;

import java.util.HashMap;

public class NotifCouponDetailActivity extends CouponDetailActivity {

    public static HashMap<Integer,CouponsSearch_Result> hash_coupons = new HashMap<Integer,CouponsSearch_Result>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Without the extra, -1 is used as the key.
        int id = getIntent().getIntExtra("index_extra", -1);
        coupon = hash_coupons.get(id);
        super.onCreate(savedInstanceState);

    }

    public static void addCoupon(CouponsSearch_Result c){
        hash_coupons.put(c.id, c);
    }
}
