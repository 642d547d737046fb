/*
 * Shows one image, taken from the "resurl" argument, in a zoomable PhotoView. A value that does
 * not start with "http" is read as a local file path and decoded through ImageSource.loadOriented;
 * any other value goes to the shared ImageLoader with a loading placeholder. The loader is set in
 * onAttach and the URL in onCreate, so both are ready by onActivityCreated, which does the
 * loading.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.res.ResourcesCompat;

import com.github.chrisbanes.photoview.PhotoView;
import com.synera.cards.client.R;

import java.io.File;
import java.io.IOException;

import app.util.ImageLoader;
import app.util.ImageSource;

public class ImagePagerFragment
    extends AnalyticsFragment {

  private PhotoView photoView;
  private String imageUrl;
  private ImageLoader imageLoader;

  @Override
  public final void onAttach(Activity activity) {
    super.onAttach(activity);
    imageLoader = ImageLoader.getInstance(activity.getApplicationContext());
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without arguments imageUrl is null and onActivityCreated fails on startsWith, so "resurl"
    // must be supplied.
    imageUrl = (getArguments() != null ? getArguments().getString("resurl") : null);
  }

  @Override
  public final View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_imagepager, container, false);
    photoView = (PhotoView) view.findViewById(R.id.myphotoview);
    return view;
  }


  @Override
  public final void onActivityCreated( Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    Context appContext = getActivity().getApplicationContext();
    // A plain path counts as local, while http and https URLs both start with "http" and take the
    // remote branch.
    boolean isLocal = ! imageUrl.startsWith("http");
    if(isLocal){
      Bitmap bitmap = null;
      // On IOException the view is given a platform error image instead.
      try {
        bitmap = ImageSource.loadOriented(appContext, Uri.fromFile(new File(imageUrl)));
        photoView.setImageBitmap(bitmap);
      } catch (IOException exp) {
        exp.printStackTrace();
        photoView.setImageResource(android.R.drawable.ic_menu_report_image);
      }
    }else{
      imageLoader.loadWithPlaceholder(imageUrl,  photoView,
          ResourcesCompat.getDrawable(getResources(), R.drawable.card_thumbnail_loading, null),2048,2048);
    }


  }
}
