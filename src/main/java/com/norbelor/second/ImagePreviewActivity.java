/*
 * Shows the image files in the shared CreateAndUploadDocActivity.selectedImages list as swipeable
 * pages and lets the user delete the page being viewed. onCreate binds a pager adapter to that
 * list and links a TabLayout to the pager, so the selected tab position is always the visible page
 * index. The delete button removes entries from the shared list itself, so the screen that owns
 * the list sees the shorter list afterwards. Deleting the only remaining image empties the list
 * and leaves the screen.
 */
package com.norbelor.second;

import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;

import java.io.File;
import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class ImagePreviewActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView backIV;
    private TabLayout tabLayout;
    private ViewPager pager;
    private MyPagerAdapter adapter;
    private ImageView ivDocs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_preview);

        ((TextView) findViewById(R.id.layTitle)).setText("Scan & Upload");

        backIV = (ImageView) findViewById(R.id.backIV);
        backIV.setVisibility(View.VISIBLE);
        backIV.setOnClickListener(this);

        ivDocs = (ImageView) findViewById(R.id.ivDocs);
        ivDocs.setVisibility(View.VISIBLE);
        ivDocs.setImageResource(R.drawable.ic_delete);
        ivDocs.setOnClickListener(this);

        pager = (ViewPager) findViewById(R.id.pager);
        // The adapter keeps a reference to the shared list. Removing an entry in onClick changes what
        // it reads, so the pager must be given a fresh adapter to redraw.
        adapter = new MyPagerAdapter(CreateAndUploadDocActivity.selectedImages);
        pager.setAdapter(adapter);

        // Converts 4 dp to pixels for the gap between pages; at a display density of 2.0 this
        // gives 8 px.
        final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        pager.setPageMargin(pageMargin);
        // Keeps up to five pages on each side of the current one alive, so nearby images are not
        // reloaded when the user swipes back to them.
        pager.setOffscreenPageLimit(5);

        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        // The true flag makes the tabs refresh when the adapter's data changes; the tabs carry no
        // text because getPageTitle returns an empty string.
        tabLayout.setupWithViewPager(pager, true);
    }

    @Override
    public void onClick(View v) {
        if (v == backIV)
            onBackPressed();
        else if (v == ivDocs) {
            // Removing the last image would leave an empty pager, so the list is cleared and the
            // screen closes instead.
            if (CreateAndUploadDocActivity.selectedImages.size() == 1) {
                CreateAndUploadDocActivity.selectedImages.clear();
                onBackPressed();
            } else {
                // remove(int) deletes by index; on the third of four pages, index 2 is removed and
                // three files remain.
                CreateAndUploadDocActivity.selectedImages.remove(tabLayout.getSelectedTabPosition());
                adapter = new MyPagerAdapter(CreateAndUploadDocActivity.selectedImages);
                pager.setAdapter(adapter);
                // Relinks the tabs to the new adapter so the number of tabs matches the shortened
                // list.
                tabLayout.setupWithViewPager(pager, true);
            }
        }
    }

    /**
     * Each page is a new ImageView, and that view is also the key object returned to the pager,
     * which is why isViewFromObject compares by identity.
     */
    public class MyPagerAdapter extends PagerAdapter {

        ArrayList<File> data;

        public MyPagerAdapter(ArrayList<File> data) {
            this.data = data;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(ImagePreviewActivity.this);
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            imageView.setLayoutParams(params);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            File data = this.data.get(position);

            // Glide loads the file asynchronously into the view; the app name string is passed as
            // a signature, which becomes part of Glide's cache key for the load.
            Glide.with(ImagePreviewActivity.this)
                    .load(Uri.fromFile(data))
                    .signature(new StringSignature(ImagePreviewActivity.this.getString(R.string.app_name)))
                    .into(imageView);

            container.addView(imageView, 0);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same view that instantiateItem added and returned for this page.
            container.removeView((ImageView) object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

    }

}
