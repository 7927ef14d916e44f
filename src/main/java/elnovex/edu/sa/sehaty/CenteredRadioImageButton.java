/*
 * RadioButton that takes the drawable given as android:button, hides the standard button by
 * setting a transparent one, and draws the saved drawable itself in onDraw, centred in the view.
 * The drawable is shrunk, keeping its aspect ratio, only when it is larger than the view, and its
 * state follows the button's drawable state.
 */
package elnovex.edu.sa.sehaty;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class CenteredRadioImageButton extends RadioButton {

    Drawable image;

    public CenteredRadioImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.CompoundButton, 0, 0);
        image = a.getDrawable(R.styleable.CompoundButton_android_button);
        setButtonDrawable(android.R.color.transparent);
        a.recycle();
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (image != null) {
            // Copying the view's state lets a state-list drawable show its checked or pressed
            // variant.
            image.setState(this.getDrawableState());
            int imageHeight = image.getIntrinsicHeight();
            int imageWidth = image.getIntrinsicWidth();
            int height = getHeight();
            int width = getWidth();
            float ratio = 1.0f;

            // Scale the image down only when it does not fit
            if (imageWidth > width || imageHeight > height) {
                // The smaller ratio makes both sides fit: a 200x100 image in a 100x100 view gives
                // min(0.5, 1.0) = 0.5, so it draws at 100x50 with offsets 0 and 25.
                ratio = Math.min((float) width / (float) imageWidth,
                        (float) height / imageHeight);
            }

            float scaledWidth = imageWidth * ratio;
            float scaledHeight = imageHeight * ratio;
            // Adding 0.5 before the int cast rounds the centring offset to the nearest pixel.
            int xOffset = (int) ((width - scaledWidth) * 0.5f + 0.5f);
            int yOffset = (int) ((height - scaledHeight) * 0.5f + 0.5f);

            image.setBounds(xOffset, yOffset,
                    (int) (xOffset + scaledWidth),
                    (int) (yOffset + scaledHeight));
            image.draw(canvas);
        }
    }

}
