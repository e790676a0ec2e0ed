package com.tallanor.starlink.helpers;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.NetworkImageView;
import com.tallanor.starlink.ProductDetaills;
import com.tallanor.starlink.R;
import com.tallanor.starlink.app.AppController;

/**
 * One slide: an image loaded through the shared ImageLoader. A slide with a non-zero product id
 * opens that product when tapped; id 0 means the slide leads nowhere.
 *
 * The values travel in the arguments, so the fragment can be rebuilt with the no-argument
 * constructor.
 */
public class SingleSlider extends Fragment {

    private static final String ARG_IMAGE_URL = "image_url";
    private static final String ARG_ID = "id";

    public SingleSlider() {
        super();
    }

    /**
     * Lint warns on a fragment constructor with arguments; this one only fills the arguments,
     * which survive when the fragment is rebuilt.
     */
    @SuppressLint("ValidFragment")
    public SingleSlider(String imageUrl, int id) {
        super();
        Bundle args = new Bundle();
        args.putString(ARG_IMAGE_URL, imageUrl);
        args.putInt(ARG_ID, id);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.slider_single_image, container, false);

        String imageUrl = null;
        int id = 0;
        Bundle args = getArguments();
        // The arguments are null only when the no-argument constructor was used; the slide then
        // has no URL and id 0.
        if (args != null) {
            imageUrl = args.getString(ARG_IMAGE_URL);
            id = args.getInt(ARG_ID, 0);
        }

        NetworkImageView image = (NetworkImageView) rootView.findViewById(R.id.sliderImage);
        // The same box shows while loading and when loading fails.
        image.setDefaultImageResId(R.drawable.image_loading_box);
        image.setErrorImageResId(R.drawable.image_loading_box);
        image.setImageUrl(imageUrl, AppController.getInstance().getImageLoader());

        // At id 0 no click listener is set, so a tap does nothing.
        if (id != 0) {
            // The slug is the id in decimal, for example 57 becomes "57".
            final String slug = String.valueOf(id);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The same extras the home screen's product tiles pass; the title comes with
                    // the product details.
                    Intent intent = new Intent(v.getContext(), ProductDetaills.class);
                    intent.putExtra("slug", slug);
                    intent.putExtra("title", "");
                    startActivity(intent);
                }
            });
        }

        return rootView;
    }

}
