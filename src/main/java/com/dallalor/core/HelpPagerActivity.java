/*
 * Shows six bundled help images in a ViewPager, with left and right buttons that step between them
 * and a close action that finishes the activity. onCreate decodes the images into the static
 * bitmaps list, hands the list to HelpPagerAdapter and installs PageListener. Every page change,
 * whether from a swipe or a button, reaches onPageSelected, which stores the position in
 * currentPage and calls setPager to show or hide the arrows. loadBitmapSafety is a separate static
 * helper that decodes one resource and retries at lower resolution when memory runs out.
 */
package com.dallalor.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import ro.evtedor.RTUI.R;

public class HelpPagerActivity extends Activity {
    Button btnLeft;
    Button btnRight;

    ViewPager viewPager;

    private int currentPage;

    public static List<Bitmap> bitmaps;

    private void addBitmaps(){
        BitmapFactory.Options o = new BitmapFactory.Options();
        // A sample size of 4 decodes each image at a quarter of its width and height, so a
        // 1080x1920 drawable becomes 270x480, which is one sixteenth of the pixels.
        o.inSampleSize = 4;
        o.inDither = false;

        Bitmap bm1 = BitmapFactory.decodeResource(getResources(), R.drawable.help1, o);
        Bitmap bm2 = BitmapFactory.decodeResource(getResources(), R.drawable.help2, o);
        Bitmap bm3 = BitmapFactory.decodeResource(getResources(), R.drawable.help3, o);
        Bitmap bm4 = BitmapFactory.decodeResource(getResources(), R.drawable.help4, o);
        Bitmap bm5 = BitmapFactory.decodeResource(getResources(), R.drawable.help5, o);
        Bitmap bm6 = BitmapFactory.decodeResource(getResources(), R.drawable.help6, o);

        // Each run of onCreate puts a fresh list here in place of any earlier one, so the static
        // field holds the images decoded by the latest activity.
        bitmaps = new ArrayList<Bitmap>();
        bitmaps.add(bm1);
        bitmaps.add(bm2);
        bitmaps.add(bm3);
        bitmaps.add(bm4);
        bitmaps.add(bm5);
        bitmaps.add(bm6);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help_pager);

        addBitmaps();

        btnLeft = (Button) findViewById(R.id.btnLeft);
        btnRight = (Button) findViewById(R.id.btnRight);

        // With no images, the pager gets no adapter and both arrows are hidden.
        if (bitmaps != null && bitmaps.size() > 0) {
            HelpPagerAdapter adapter = new HelpPagerAdapter(this, bitmaps);
            viewPager = (ViewPager) findViewById(R.id.myfivepanelpager);
            viewPager.setAdapter(adapter);

            viewPager.setCurrentItem(0);
            PageListener pageListener = new PageListener();
            viewPager.setOnPageChangeListener(pageListener);

            setPager();
        }else{
            btnLeft.setVisibility(View.GONE);
            btnRight.setVisibility(View.GONE);
        }
    }

    /**
     * The arrows follow currentPage. With six images, page 0 hides the left arrow, page 5 hides
     * the right arrow, and pages 1 to 4 show both.
     */
    private void setPager(){

        btnLeft.setVisibility(View.VISIBLE);
        btnRight.setVisibility(View.VISIBLE);

        if (currentPage<=0){
            btnLeft.setVisibility(View.GONE);
        }

        if (currentPage>=bitmaps.size()-1){
            btnRight.setVisibility(View.GONE);
        }

    }

    public void onClickRight(View v) {
        // currentPage is moved before the scroll starts, and onPageSelected then overwrites it
        // with the page the pager actually shows.
        currentPage++;
        if (currentPage<=bitmaps.size())
            viewPager.setCurrentItem(currentPage, true);
    }

    public void onClickClose(View v) {
        finish();
    }

    public void onClickLeft(View v) {
        currentPage--;
        if (currentPage>=0)
            viewPager.setCurrentItem(currentPage, true);
    }

    public static Bitmap loadBitmapSafety(int resDrId, Context context) {
        return loadBitmapSafety(resDrId, 1, context);
    }

    private static Bitmap loadBitmapSafety(int resDrId, int sampleSize, Context context){
        Bitmap bitmap = null;
        BitmapFactory.Options ops = new BitmapFactory.Options();
        ops.inSampleSize = sampleSize;

        try{
            bitmap = BitmapFactory.decodeResource(context.getResources(), resDrId, ops);
        }catch (OutOfMemoryError er) {
            // retry with a bigger sample size, up to 4
            if (sampleSize != 4) {
                // Each out-of-memory failure tries again with the sample size one higher, so
                // attempts run at 1, 2, 3 and 4. A failure at 4, or any other exception, returns
                // null.
                bitmap = loadBitmapSafety(resDrId, ++sampleSize ,context);
            }
        }catch(Exception ex){
        }

        return bitmap;
    }

    /**
     * Keeps the buttons in step with swipes, which change the page without passing through
     * onClickLeft or onClickRight.
     */
    private class PageListener extends ViewPager.SimpleOnPageChangeListener
    {
        @Override
        public void onPageSelected(int position) {
            currentPage = position;
            setPager();
        }

    }
}
