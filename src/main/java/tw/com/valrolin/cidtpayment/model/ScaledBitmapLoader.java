package tw.com.valrolin.cidtpayment.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

/**
 * Decodes image bytes at a power-of-two reduction chosen from the target size.
 */
public class ScaledBitmapLoader {

   private int targetWidth;
   private int targetHeight;
   private ImageView target;

   public ScaledBitmapLoader() {
   }

   public ScaledBitmapLoader(ImageView target) {
      this.target = target;
   }

   private static int calculateInSampleSize(BitmapFactory.Options options,
         int reqWidth, int reqHeight) {
      // Raw height and width of image
      final int height = options.outHeight;
      final int width = options.outWidth;
      int sampleSize = 1;

      // Images that already fit, or a target of unknown (0) size, keep a sample size of 1.
      if (reqHeight > 0 && reqWidth > 0 && (height > reqHeight || width > reqWidth)) {

         // Halving first keeps the result at least as large as the request, e.g. 4000x3000 for
         // 500x500 gives 4.
         final int halfHeight = height / 2;
         final int halfWidth = width / 2;

         // Calculate the largest inSampleSize value that is a power of 2 and
         // keeps both
         // height and width larger than the requested height and width.
         while ((halfHeight / sampleSize) > reqHeight
               && (halfWidth / sampleSize) > reqWidth) {
            sampleSize *= 2;
         }
      }

      return sampleSize;
   }

   public Bitmap decodeScaled(byte[] data) {

      // First decode with inJustDecodeBounds=true to check dimensions
      final BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeByteArray(data, 0, data.length, options);
      // A target view takes precedence, but its size is 0 before layout, which gives a sample size
      // of 1.
      int outTargetHeight = targetHeight;
      int outTargetWidth = targetWidth;
      if (target != null) {
         outTargetHeight = target.getHeight();
         outTargetWidth = target.getWidth();
      }
      // Calculate inSampleSize
      options.inSampleSize = calculateInSampleSize(options, outTargetWidth,
            outTargetHeight);
      Log.d("ImageHeight", String.valueOf(options.outHeight));
      Log.d("ImageWidth", String.valueOf(options.outWidth));
      Log.d("Height", String.valueOf(outTargetHeight));
      Log.d("Width", String.valueOf(outTargetWidth));
      Log.d("SampleSize", String.valueOf(options.inSampleSize));

      // Decode bitmap with inSampleSize set
      options.inJustDecodeBounds = false;
      return BitmapFactory.decodeByteArray(data, 0, data.length, options);
   }
}
