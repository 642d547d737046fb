/*
 * Shows one card image full screen with the owner's username and a date-range label. If no image
 * URL is passed, the image is read as bytes from a temporary image table by position and
 * downsampled for the screen density. It is then cropped around its center to the screen's aspect
 * ratio and drawn with rounded corners. The card's created and expiry dates come from the cards
 * table. If a URL is given, the image is loaded remotely with a placeholder instead, and the
 * position is saved and restored across recreation.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import app.util.ContextUtils;
import app.util.ImageLoader;

import com.synera.cards.client.R;
import com.synera.cards.client.providers.CardProvider;

public class ImageFullFragment extends AnalyticsFragment {
    /**
     * Public and read from the arguments in onCreateView; position is also written to the saved
     * state.
     */
    public Integer position = null;
    public String imageUrl = null;
    public String cardId = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }
    public ImageView imageView;
    private TextView dateText,usernameText;
    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_imagefull, container,
                false);
        // Both text views use a font loaded from the app's assets each time the view is created.
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "chakrapetch.ttf");

        imageView = (ImageView) rootView.findViewById(R.id.card);
        usernameText = (TextView) rootView.findViewById(R.id.card_full_detail_username_text);
        dateText = (TextView) rootView.findViewById(R.id.card_full_detail_date_text);
        dateText.setTypeface(font);
        usernameText.setTypeface(font);
        position = getArguments().getInt("positon");
        imageUrl = getArguments().getString("image_url");
        cardId = getArguments().getString("card_id");
        // The local database path runs only when no image URL was passed; the else branch handles
        // the URL case.
        if(imageUrl==null){
            Log.d("mymy ImageFulFragment",position+";");
            ContentResolver cr = getActivity().getContentResolver();
            // Selects the temporary image row whose _id equals the position argument.
            final Cursor c = cr.query(CardProvider.IMAGE_TMP_URI, new String[] { "img",
                    "_id" }, "_id=?", new String[]{String.valueOf(position)}, "");
            if(cardId!=null){
                Log.d("mymy check card_id",cardId);
                // The card id is used as a LIKE pattern, and only the first matching row's dates
                // are read.
                Cursor cCard = cr.query(CardProvider.CARDS_URI, new String[]{"created","expire_date"},
                        "card_id like ? ", new String[]{cardId}, null);
                if (cCard!=null&&cCard.getCount()>0) {
                    cCard.moveToFirst();
                    int created = cCard.getInt(cCard.getColumnIndex("created"));
                    int expDate = cCard.getInt(cCard.getColumnIndex("expire_date"));

                    // With created set and expire_date at 0 or below, the expiry becomes created
                    // plus a fixed offset. The label then reads created plus " - " plus expiry;
                    // with only an expiry it reads " - " plus expiry; with neither it is left
                    // unchanged.
                    if(created>0){
                        if(expDate<=0) //no membership ex.
                            expDate = created + 31557600;
                        dateText.setText(ContextUtils.formatDate(created,getResources().getConfiguration().locale));
                    }
                    if(expDate>0){
                        dateText.setText((created>0?dateText.getText():"")+" - "+ContextUtils.formatDate(expDate,getResources().getConfiguration().locale));
                    }
                }
                if(cCard!=null)
                    cCard.close();
            }
            Point size = new Point();
            WindowManager wm = getActivity().getWindowManager();
            String username = ContextUtils.getUsername(getActivity());
            usernameText.setText(username);
            // Screen size in pixels drives the crop ratio below.
            wm.getDefaultDisplay().getSize(size);
            int screenWidth = size.x, screenHeight = size.y;

            if(c!=null)
                if(c.getCount()>0){
                    while(c.moveToNext()){
                        byte[] img = c.getBlob(c.getColumnIndex("img"));
                        Log.d("mymy load bimg length image",img.length+";");
                        BitmapFactory.Options options;
                        // Low density decodes at a quarter of the size per side, medium at half
                        // and high or 360 dpi at full size; any other density keeps the default of
                        // 1.
                        int density_type = getActivity().getResources().getDisplayMetrics().densityDpi;
                        int byteSize = img.length;
                        int screenDensity = 1;
                        switch (density_type) {
                            case DisplayMetrics.DENSITY_LOW:
                                screenDensity = 4;
                                break;
                            case DisplayMetrics.DENSITY_MEDIUM:
                                screenDensity = 2;
                                break;
                            case DisplayMetrics.DENSITY_HIGH:
                            case DisplayMetrics.DENSITY_360:
                                screenDensity = 1;
                                break;
                        }

                        options = new BitmapFactory.Options();
                        // RGB_565 uses two bytes per pixel for the decoded source, while the
                        // rounded output below needs ARGB_8888 for transparent corners.
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        options.inSampleSize = screenDensity;

                        Bitmap thumbnail = BitmapFactory.decodeByteArray(img,
                                0, byteSize, options);
                        int imgWidth = thumbnail.getWidth();
                        int imgHeight = thumbnail.getHeight();
                        final double CARD_ASPECT_RATIO =  1.61803398875;
                        double cardWidth =  (double)imgWidth, cardHeight = (double) imgHeight;
                        // Scales the fixed reference sizes below to this image, relative to a
                        // height of 380 pixels.
                        double imgRatio =  ((double)imgHeight)/((double)380);
                        double cardClipRatio = ((double) screenWidth/(double) screenHeight);
                        boolean isPortrait = true;
                        double tempHeight = 0,tempWidth = 0;
                        // cardClipRatio always ends at 1 or more: long side over short side.
                        // isPortrait is false when the screen is taller than wide, and that flag
                        // decides whether the ratio multiplies or divides below.
                        if(screenHeight>screenWidth) {
                            isPortrait = false;
                            cardClipRatio = ((double) screenHeight / (double) screenWidth);
                        }
                        // Example: a 1080 by 1920 screen gives a ratio of 1.778, which takes the
                        // else branch. A 380-pixel-high image gives imgRatio 1.0, so cardHeight is
                        // 321, and because isPortrait is false, cardWidth is 321 divided by 1.778,
                        // or 180.6.
                        if(cardClipRatio < CARD_ASPECT_RATIO) {
                            tempWidth = imgRatio*517.0;
                            cardWidth = (double) tempWidth > (double)imgWidth?(double)imgWidth:tempWidth;
                            cardHeight = cardWidth / cardClipRatio;
                            if(!isPortrait)cardHeight = cardWidth * cardClipRatio;
                        } else {
                            tempHeight = imgRatio*321.0;
                            cardHeight = tempHeight > imgHeight?imgHeight:tempHeight;
                            cardWidth = cardHeight * cardClipRatio;
                            if(!isPortrait)cardWidth = cardHeight / cardClipRatio;
                        }

                        // Clamping keeps the crop inside the decoded bitmap so createBitmap below
                        // gets a valid region.
                        if ( cardHeight > (double) imgHeight ) {
                            cardHeight = imgHeight;
                        }
                        if ( cardWidth > (double) imgWidth ) {
                            cardWidth = imgWidth;
                        }

                        // The size is truncated to whole pixels, so the 180.6 by 321 example
                        // becomes a 180 by 321 output.
                        int SAMPLE_WIDTH = (int)cardWidth,SAMPLE_HEIGHT = (int)cardHeight;
                        Bitmap sample = Bitmap.createBitmap(SAMPLE_WIDTH, SAMPLE_HEIGHT,
                                Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(sample);
                        Paint paint = new Paint();
                        Rect rect = new Rect(0, 0, SAMPLE_WIDTH, SAMPLE_HEIGHT);
                        RectF maskRect = new RectF(0, 0, SAMPLE_WIDTH, SAMPLE_HEIGHT);
                        RectF destRect = new RectF(0, 0, SAMPLE_WIDTH ,
                                SAMPLE_HEIGHT);
                        // round pixel for image corners (that rounded corner)
                        final double roundPx = 16 * imgRatio;
                        // The radius scales with image height, for example 16 pixels at a height
                        // of 380.
                        paint.setAntiAlias(true);
                        paint.setColor(0xffffffff);
                        paint.setStyle(Paint.Style.FILL);
                        // Clears the output to transparent so that the area outside the rounded
                        // mask stays see-through.
                        canvas.drawARGB(0, 0, 0, 0);

                        canvas.drawRoundRect(maskRect, (int)roundPx, (int)roundPx, paint);

                        // With SRC_IN, the bitmap drawn next keeps only the pixels that fall
                        // inside the white rounded rectangle.
                        paint.setXfermode(new PorterDuffXfermode(
                                PorterDuff.Mode.SRC_IN));
                        // Centers the crop: for a 600 by 380 image cropped to 180.6 by 321, the
                        // int cast applies before halving, giving 419 / 2 = 209 across and 59 / 2
                        // = 29 down.
                        int topLeft = (((int) (imgWidth - cardWidth) / 2));
                        int topRight= (((int) (imgHeight - cardHeight) / 2));

                        Bitmap center = Bitmap.createBitmap(thumbnail, topLeft,
                                topRight,
                                (int)cardWidth,
                                (int)cardHeight);
                        canvas.drawBitmap(center, rect, destRect, paint);
                        // Every row read replaces the image shown, so the last row is the one left
                        // on screen.
                        imageView.setImageBitmap(sample);
                    }
                }
            if(c!=null)
                c.close();
        }else{
            FragmentActivity activity = getActivity();
            if(imageUrl!=null){
                Log.d("mymy ImageURL",imageUrl);
                // The loading drawable is shown until the remote image arrives.
                ImageLoader.getInstance(activity).loadWithPlaceholder(imageUrl,imageView, ResourcesCompat.getDrawable(getResources(), R.drawable.card_thumbnail_loading,null), 0, 0);
            }
        }

        return rootView;
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // Stored under "position" only when it has been set.
        if(position!=null)
            outState.putInt("position", position);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so a restored position updates the field but not the image
        // already loaded.
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            Integer p = savedInstanceState.getInt("position");
            if(p!=null){
                position= p;
            }
        }
    }
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // Reads the same saved key as onActivityCreated, again after the view and image have
        // already been created.
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            Integer p = savedInstanceState.getInt("position");
            if(p!=null){
                position= p;
            }
        }
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
}
