/*
 * Turns an in-app message model into styled Android views: subclasses inflate a layout resource
 * and call the apply methods here for each section present, and each method finds a view by id and
 * sets its text, colors, shape, layout rules and click action. Clickable sections get an
 * ActionClickListener built from that section's action URL, the message and the shared handler.
 * Image work goes through View.post, so cached files are read and decoded after inflation returns,
 * still on the UI thread, and failures there are only logged. The message, handler and context
 * fields are shared by every method and by those posted runnables.
 */
package app.inapp.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.marketo.R;
import com.marketo.errors.MktoException;
import com.marketo.inapp.models.InAppBackground;
import com.marketo.inapp.models.InAppButton;
import com.marketo.inapp.models.InAppCloseButton;
import com.marketo.inapp.models.InAppImage;
import com.marketo.inapp.models.InAppMessage;
import com.marketo.inapp.models.InAppText;
import com.marketo.inapp.views.CloseButton;
import com.marketo.inapp.views.ScalableImageView;

import java.io.File;

import app.sdk.inapp.action.ActionClickListener;
import app.sdk.inapp.action.DeviceInfo;
import app.sdk.inapp.action.InAppActionHandler;
import app.sdk.inapp.drawable.RoundedBitmapDrawable;
import core.util.DisplayUtils;
import core.util.ImageCache;

public abstract class InAppLayout {

    /**
     * The message whose fields drive every apply method; the methods read its fields but never
     * assign them.
     */
    public final InAppMessage message;
    /**
     * Passed into each ActionClickListener, so every clickable section reports to this same
     * handler.
     */
    public final InAppActionHandler actionHandler;
    /**
     * Not final, and the posted image runnables read it when they run rather than when posted, to
     * get the package name for the ImageCache lookup.
     */
    public Context context;

    public InAppLayout(Context context, InAppActionHandler handler, InAppMessage message) {
        this.context = context;
        this.message = message;
        this.actionHandler = handler;
    }

    /**
     * Styles the view with id layout_background from message.k, which callers check for null
     * first. A non-empty b gives a color fill with corner radius e in dp and a stroke of f pixels
     * in color d. A non-empty a loads a cached image that later replaces that fill, and a non-null
     * c makes the view clickable.
     */
    public void applyBackground(View content) {
        View background = content.findViewById(R.id.layout_background);
        final InAppBackground appBackground = message.k;
        // TextUtils.isEmpty treats null and "" alike, so either one skips the color branch and
        // leaves the inflated background in place.
        if (!TextUtils.isEmpty(appBackground.b)) {
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setColor(Color.parseColor(appBackground.b));
            gradientDrawable.setCornerRadius(DisplayUtils.dpToPx(appBackground.e));
            // d must also be a parseable color whenever b is non-empty; Color.parseColor throws
            // IllegalArgumentException otherwise, and no catch surrounds this call.
            gradientDrawable.setStroke(appBackground.f, Color.parseColor(appBackground.d));
            // setBackground needs API 16; older devices fall back to the deprecated
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= 16) {
                background.setBackground(gradientDrawable);
            } else {
                //noinspection deprecation
                background.setBackgroundDrawable(gradientDrawable);
            }
            // The cast requires layout_background to sit in a RelativeLayout. The margins, equal
            // to the stroke width f in pixels, are set on the view's own params object, so they
            // apply at the next layout without a setLayoutParams call.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                    background.getLayoutParams();
            params.setMargins(appBackground.f, appBackground.f, appBackground.f, appBackground.f);
        }
        if (!TextUtils.isEmpty(appBackground.a)) {
            // Posting makes this run after the color branch above, so a decoded image replaces the
            // color drawable rather than being overwritten by it.
            background.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The file is looked up by the image key a together with message.c_2; a
                        // null or missing file leaves the current background.
                        File imgFile = ImageCache.getInstance(context.getPackageName())
                                .getCachedFile(appBackground.a, message.c_2);
                        if (imgFile != null && imgFile.exists()) {
                            final Bitmap imgBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                            if (imgBitmap != null) {
                                RoundedBitmapDrawable roundedBitmapDrawable = new RoundedBitmapDrawable(imgBitmap);
                                ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
                                if (scaleType == null) {
                                    scaleType = ImageView.ScaleType.FIT_CENTER;
                                }
                                if (roundedBitmapDrawable.scaleType != scaleType) {
                                    roundedBitmapDrawable.scaleType = scaleType;
                                    roundedBitmapDrawable.refresh();
                                }
                                roundedBitmapDrawable.setBorderColor(Color.parseColor(appBackground.d));
                                // Border width and corner radius are converted from dp with
                                // DisplayUtils.dpToPx before being applied to the rounded
                                // drawable.
                                float borderWidth = roundedBitmapDrawable.borderWidth =
                                        DisplayUtils.dpToPx(appBackground.f);
                                roundedBitmapDrawable.borderPaint.setStrokeWidth(borderWidth);
                                roundedBitmapDrawable.setCornerRadius(DisplayUtils.dpToPx(appBackground.e));
                                if (Build.VERSION.SDK_INT >= 16) {
                                    background.setBackground(roundedBitmapDrawable);
                                } else {
                                    //noinspection deprecation
                                    background.setBackgroundDrawable(roundedBitmapDrawable);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any exception from the lookup, decode or color parsing is logged under
                        // the MKTO tag and the background stays as it was; String.valueOf turns a
                        // null message into the text null.
                        Log.e("MKTO", String.valueOf(e.getLocalizedMessage()));
                    } catch (MktoException e) {
                        Log.e("MKTO", e.getMessage());
                    }
                }
            });
        }
        // Set independently of both styling branches, whenever c is non-null, including an empty
        // string.
        final String actionUrl = appBackground.c;
        if (actionUrl != null) {
            background.setOnClickListener(new ActionClickListener(actionUrl, message,
                    actionHandler));
        }
    }

    /**
     * Lays out and fills layout_image from message.l. The left, top and right margins are dp(c)
     * plus the background border; for example c = 8 and background f = 2 give (int)dpToPx(8) +
     * (int)dpToPx(2), and the bottom margin stays 0. It then sets the scale behavior, posts the
     * image load and wires a click action when g is non-null.
     */
    public void applyImage(View content) {
        final ImageView imageView = content.findViewById(R.id.layout_image);
        final InAppImage image = message.l;
        final InAppBackground background = message.k;
        int backgroundBorder = 0;
        // message.k may be null here, because not every subclass has a background section; the
        // border then adds nothing.
        if (background != null) {
            backgroundBorder = (int) DisplayUtils.dpToPx(background.f);
        }
        // The cast requires the image view's parent to give it margin-capable params.
        ViewGroup.MarginLayoutParams params =
                (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
        int margin = (int) DisplayUtils.dpToPx(image.c) + backgroundBorder;
        params.setMargins(margin, margin, margin, 0);
        // setLayoutParams pushes the changed margins and requests a new layout.
        imageView.setLayoutParams(params);
        imageView.setBackgroundColor(Color.TRANSPARENT);

        // This is the image layout type (scale type), to be applied
        final InAppImage.b_2 imageType = image.b;
        // A non-null b goes to setScale only when the view is a ScalableImageView; a plain
        // ImageView gets CENTER_CROP, the same as a null b.
        if (imageType != null) {
            if (imageView instanceof ScalableImageView) {
                ((ScalableImageView) imageView).setScale(imageType);
            } else {
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        } else {
            // Default scale type
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        // Deferred like the background image and keyed by image.a with message.c_2. A file that
        // decodes to null clears the drawable, while a missing file leaves the view unchanged.
        imageView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    File imgFile = ImageCache.getInstance(context.getPackageName())
                            .getCachedFile(image.a, message.c_2);
                    if (imgFile != null && imgFile.exists()) {
                        final Bitmap imgBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                        if (imgBitmap != null) {
                            RoundedBitmapDrawable roundedBitmapDrawable = new RoundedBitmapDrawable(imgBitmap);
                            ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
                            if (scaleType == null) {
                                scaleType = ImageView.ScaleType.FIT_CENTER;
                            }
                            if (roundedBitmapDrawable.scaleType != scaleType) {
                                roundedBitmapDrawable.scaleType = scaleType;
                                roundedBitmapDrawable.refresh();
                            }
                            // The border color e must parse, or the exception is caught below and
                            // no image is set. The border width f and corner radius d are used as
                            // raw pixel values, not passed through dpToPx.
                            roundedBitmapDrawable.setBorderColor(Color.parseColor(image.e));
                            float borderWidth = roundedBitmapDrawable.borderWidth = image.f;
                            roundedBitmapDrawable.borderPaint.setStrokeWidth(borderWidth);
                            roundedBitmapDrawable.setCornerRadius((float) image.d);
                            imageView.setImageDrawable(roundedBitmapDrawable);
                        } else {
                            imageView.setImageDrawable(null);
                        }
                    }
                } catch (Exception e) {
                    // Logged under the MKTO tag; the image view keeps whatever drawable it already
                    // had.
                    Log.e("MKTO", String.valueOf(e.getMessage()));
                } catch (MktoException e) {
                    Log.e("MKTO", e.getMessage());
                }
            }
        });

        // Only enable links when actionUrl is defined
        final String actionUrl = image.g;
        if (actionUrl != null) {
            imageView.setOnClickListener(new ActionClickListener(actionUrl, message,
                    actionHandler));
        }
    }

    /**
     * Positions and styles layout_close_button from message.m. For layout types LAYOUT_1, LAYOUT_2
     * and LAYOUT_3 with style STYLE5, the button is pinned to the top corner of layout_content
     * with all margins zeroed. In every other case it is pinned to the parent's top corner and
     * keeps its inflated margins.
     */
    public void applyCloseButton(View content) {
        final CloseButton closeButton = content.findViewById(R.id.layout_close_button);
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                closeButton.getLayoutParams();
        final DeviceInfo.LayoutType layoutType = this.message.h;
        final InAppCloseButton appCloseButton = this.message.m;
        // The gravity d is compared case-insensitively, with "start" selecting the left or start
        // corner and any other value the right or end corner; d must be non-null because
        // equalsIgnoreCase is called on it.
        String gravity = appCloseButton.d;
        if ((layoutType == DeviceInfo.LayoutType.LAYOUT_1 ||
                layoutType == DeviceInfo.LayoutType.LAYOUT_3 ||
                layoutType == DeviceInfo.LayoutType.LAYOUT_2) &&
                appCloseButton.a == InAppCloseButton.b_2.STYLE5) {
            if (gravity.equalsIgnoreCase("start")) {
                // resolveRule swaps in the start and end rules on API 19+, so the chosen corner
                // follows the layout direction.
                params.addRule(resolveRule(RelativeLayout.ALIGN_LEFT), R.id.layout_content);
                params.addRule(RelativeLayout.ALIGN_TOP, R.id.layout_content);
            } else {
                params.addRule(resolveRule(RelativeLayout.ALIGN_RIGHT), R.id.layout_content);
                params.addRule(RelativeLayout.ALIGN_TOP, R.id.layout_content);
            }
            // setMargins clears left, top, right and bottom, but start and end margins exist only
            // from API 17, so they are cleared separately.
            params.setMargins(0, 0, 0, 0);
            if (Build.VERSION.SDK_INT >= 17) {
                params.setMarginEnd(0);
                params.setMarginStart(0);
            }
        } else {
            if (gravity.equalsIgnoreCase("start")) {
                params.addRule(resolveRule(RelativeLayout.ALIGN_PARENT_LEFT));
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            } else {
                params.addRule(resolveRule(RelativeLayout.ALIGN_PARENT_RIGHT));
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            }
        }
        // Reassigning the params makes the view request a layout with the rules added above.
        closeButton.setLayoutParams(params);
        closeButton.setStyle(this.message.m.a);
        // The tint b must be a parseable color string. The style a and the close action c come
        // from the same close-button model.
        closeButton.setTint(Color.parseColor(this.message.m.b));
        closeButton.setOnClickListener(new ActionClickListener(this.message.m.c,
                this.message, actionHandler));
    }

    public void applyPrimaryButton(View content) {
        Button button = content.findViewById(R.id.layout_primary_button);
        applyButton(message.p, button);
    }

    /**
     * Primary and secondary text share applyText and differ only in the view id and the model
     * field.
     */
    public void applyPrimaryText(View content) {
        TextView textView = content.findViewById(R.id.layout_primary_text);
        applyText(message.n, textView);
    }

    public void applySecondaryText(View content) {
        TextView textView = content.findViewById(R.id.layout_secondary_text);
        applyText(message.o, textView);
    }

    /**
     * Sets alignment, styled text, size, line limit, color and click action on textView from text.
     * The model and its d field must be non-null, and c must be a parseable color.
     */
    public final void applyText(InAppText text, TextView textView) {
        // "start" and "end" map to the fixed sides Gravity.LEFT and Gravity.RIGHT, which do not
        // flip for right-to-left text; any other value, such as "middle", centers the text.
        if (text.d.equalsIgnoreCase("start")) {
            textView.setGravity(Gravity.LEFT);
        } else if (text.d.equalsIgnoreCase("center")) {
            textView.setGravity(Gravity.CENTER);
        } else if (text.d.equalsIgnoreCase("end")) {
            textView.setGravity(Gravity.RIGHT);
        } else {
            textView.setGravity(Gravity.CENTER);
        }
        // Each enabled span covers the whole text from 0 to its length: g underlines, f bolds and
        // e italicizes, and they combine.
        SpannableString content = new SpannableString(text.a);
        if (text.g) {
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        }
        if (text.f) {
            content.setSpan(new StyleSpan(Typeface.BOLD), 0, content.length(), 0);
        }
        if (text.e) {
            content.setSpan(new StyleSpan(Typeface.ITALIC), 0, content.length(), 0);
        }
        textView.setText(content);
        // setTextSize(float) takes the size in sp.
        textView.setTextSize(text.b);
        // Larger text gets fewer lines, because the tests are strictly greater-than: b = 36 gives
        // 1 line, b = 25 gives 2, and b = 20 gives 3.
        int maxLines;
        if (text.b > 30) {
            maxLines = 1;
        } else if (text.b > 20) {
            maxLines = 2;
        } else {
            maxLines = 3;
        }
        textView.setMaxLines(maxLines);
        textView.setTextColor(Color.parseColor(text.c));
        String actionUrl = text.h;
        // Only a non-null h makes the text clickable.
        if (actionUrl != null) {
            textView.setOnClickListener(new ActionClickListener(actionUrl,
                    message, actionHandler));
        }
    }

    /**
     * Maps the button shape h by its enum ordinal: 0 gives square corners, 1 an 8 dp radius and 2
     * a 28 dp radius, each converted with DisplayUtils.dpToPx. Any other ordinal leaves the
     * drawable's radius untouched. h must be non-null, because ordinal is called on it.
     */
    public void applyButtonCornerRadius(GradientDrawable background, InAppButton button) {
        switch (button.h.ordinal()) {
            case 0:
                background.setCornerRadius(DisplayUtils.dpToPx(0));
                break;
            case 1:
                background.setCornerRadius(DisplayUtils.dpToPx(8));
                break;
            case 2:
                background.setCornerRadius(DisplayUtils.dpToPx(28));
                break;
        }
    }

    /**
     * Sets text, style spans, size, text color and click action on buttonView from button, then
     * picks a background: a cached image when d is non-null, otherwise a color drawable built from
     * a.
     */
    public final void applyButton(InAppButton button, Button buttonView) {
        SpannableString content = new SpannableString(button.e);
        if (button.k) {
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        }
        if (button.i) {
            content.setSpan(new StyleSpan(Typeface.BOLD), 0, content.length(), 0);
        }
        if (button.j) {
            content.setSpan(new StyleSpan(Typeface.ITALIC), 0, content.length(), 0);
        }
        buttonView.setText(content);
        // The size g is in sp, as in applyText, but no line limit is set for buttons.
        buttonView.setTextSize(button.g);
        buttonView.setTextColor(Color.parseColor(button.f));
        String actionUrl = button.l;
        if (actionUrl != null) {
            buttonView.setOnClickListener(new ActionClickListener(actionUrl,
                    message, actionHandler));
        }

        if (button.d != null) { // Apply image background
            // The image path uses none of a, c, b or h; it applies no color, stroke, gradient or
            // corner radius, only the decoded bitmap wrapped in a RoundedBitmapDrawable. A missing
            // file or failed decode leaves the inflated button background.
            buttonView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        File imgFile = ImageCache.getInstance(context.getPackageName())
                                .getCachedFile(button.d, message.c_2);
                        if (imgFile != null && imgFile.exists()) {
                            final Bitmap imgBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                            if (imgBitmap != null) {
                                RoundedBitmapDrawable bitmapDrawable = new RoundedBitmapDrawable(imgBitmap);
                                if (Build.VERSION.SDK_INT >= 16) {
                                    buttonView.setBackground(bitmapDrawable);
                                } else {
                                    //noinspection deprecation
                                    buttonView.setBackgroundDrawable(bitmapDrawable);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Logged under the MKTO tag; the button keeps its existing background.
                        Log.e("MKTO", String.valueOf(e.getMessage()));
                    } catch (MktoException e) {
                        Log.e("MKTO", e.getMessage());
                    }
                }
            });
        } else { // Check for color background
            // The fill comes from a, c adds a 2-pixel white stroke, and the corner radius follows
            // h.
            GradientDrawable solidColor = new GradientDrawable();
            solidColor.setColor(Color.parseColor(button.a));
            if (button.c) {
                solidColor.setStroke(2, Color.WHITE);
            }
            applyButtonCornerRadius(solidColor, button);
            final Drawable background;
            // With b set, a top-to-bottom gradient between the gradient_start and gradient_end
            // color resources is stacked on the fill. LayerDrawable draws its layers in array
            // order, so the gradient paints over the solid color, and both get the same corner
            // radius.
            if (button.b) {
                int[] colors = new int[]{context.getResources().getColor(R.color.gradient_start),
                        context.getResources().getColor(R.color.gradient_end)};
                GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                gradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
                applyButtonCornerRadius(gradient, button);
                background = new LayerDrawable(new Drawable[]{
                        solidColor,
                        gradient
                });
            } else {
                background = new LayerDrawable(new Drawable[]{
                        solidColor
                });
            }
            if (Build.VERSION.SDK_INT >= 16) {
                buttonView.setBackground(background);
            } else {
                //noinspection deprecation
                buttonView.setBackgroundDrawable(background);
            }
        }
    }

    // Maps left/right alignment rules to their start/end counterparts on API 19+
    public int resolveRule(int rule) {
        if (Build.VERSION.SDK_INT >= 19) {
            if (rule == RelativeLayout.ALIGN_LEFT) {
                return RelativeLayout.ALIGN_START;
            } else if (rule == RelativeLayout.ALIGN_RIGHT) {
                return RelativeLayout.ALIGN_END;
            } else if (rule == RelativeLayout.ALIGN_PARENT_LEFT) {
                return RelativeLayout.ALIGN_PARENT_START;
            } else if (rule == RelativeLayout.ALIGN_PARENT_RIGHT) {
                return RelativeLayout.ALIGN_PARENT_END;
            }
        }
        // Below API 19, and for any other rule such as ALIGN_TOP, the rule comes back unchanged.
        return rule;
    }
}
