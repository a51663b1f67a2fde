/*
 * Shows a role-specific walkthrough that the user swipes vertically, built from tables of resource
 * ids, and also provides static helpers that place help prompts over any activity. onCreate picks
 * the doctor or patient table and builds a ViewPager whose touch coordinates are swapped and whose
 * pages are repositioned by VerticalPageTransformer. Each table row becomes one page, followed by
 * a final tips page, and a row of dots tracks the current row. The help methods share the static
 * parent and helpOverlay fields. setOverlay creates or reuses the overlay before a prompt is
 * added, fitText and showArrow size and place it after layout, and removeHelpOverlay detaches it
 * so the next request builds a fresh one.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class GuideActivity extends BaseActivity {
    private ViewPager viewPager;
    /**
     * The video button disabled by startVideo, enabled again in onResume.
     */
    private View videoButton;
    /**
     * Container the overlay is added to; its height is the bottom limit in showArrow. It is set by
     * setOverlay from drawer_layout, or by the view-based getHelpPrompt, and being static it
     * outlives the activity that set it.
     */
    private static ViewGroup parent;
    /**
     * The one help overlay currently shown, or null when none is. It is tied to the activity that
     * created it, and setOverlay compares contexts to decide whether it can be reused.
     */
    private static FrameLayout helpOverlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        menuDrawer = NavigationMenu.setup(this);
        // Only DOCTOR gets the doctor table; every other role, including none, falls through to
        // the patient table.
        if (LoginActivity.getRole() == User.Role.DOCTOR)
            guide = guide_doctor;
        else
            guide = guide_patient;

        viewPager = new ViewPager(this) {
            // Swaps X and Y so the horizontal pager reacts to vertical swipes
            private MotionEvent swapTouchEvent(MotionEvent event) {
                float width = getWidth();
                float height = getHeight();

                // Maps each axis proportionally onto the other. For example, on a 1000x2000 pager
                // a touch at (100, 500) becomes (500/2000*1000, 100/1000*2000) = (250, 200), so a
                // drag down the screen reads to the pager as a drag sideways.
                float swappedX = (event.getY() / height) * width;
                float swappedY = (event.getX() / width) * height;

                // setLocation changes the event object itself, so every later reader of this event
                // sees the swapped coordinates.
                event.setLocation(swappedX, swappedY);

                return event;
            }

            @Override
            public boolean onInterceptTouchEvent(MotionEvent event) {
                boolean intercepted = super.onInterceptTouchEvent(swapTouchEvent(event));
                // Swapping twice is the identity (x to y*w/h, then back to x), so this restores
                // the real coordinates for the child views that receive the event when the pager
                // does not intercept it.
                swapTouchEvent(event);
                return intercepted;
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // Unlike interception, the event is left swapped here.
                return super.onTouchEvent(swapTouchEvent(event));
            }
        };

        // The transformer cancels the pager's built-in horizontal slide and replaces it with a
        // vertical one, matching the swapped touch axes.
        viewPager.setPageTransformer(true, new VerticalPageTransformer());
        viewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        viewPager.setLayoutParams(new LinearLayout.LayoutParams(ViewPager.LayoutParams.MATCH_PARENT, getHeight()));
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // One page per table row plus a trailing tips page; the doctor table has 6 rows,
                // so it yields 7 pages.
                return guide.length + 1;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // The position one past the last row is the static tips layout, with no header,
                // step or image.
                if (position == guide.length) {
                    View view = inflater.inflate(R.layout.activity_guide_tips, null);
                    container.addView(view);
                    return view;
                }

                View view;
                // Row layout: [0] header string id or 0, [1] optional first step string id or 0,
                // [2] second step string id, [3] drawable id of the screenshot shown under the
                // second step.
                final int[] content = guide[position];
                LinearLayout layout = new LinearLayout(GuideActivity.this);
                layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                layout.setOrientation(LinearLayout.VERTICAL);

                TextView headerText = new TextView(GuideActivity.this);
                headerText.setTextColor(Color.WHITE);
                headerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                headerText.setGravity(Gravity.CENTER);
                layout.addView(headerText);

                // A nonzero header shows the section title. A 0 marks a continuation page, which
                // instead gets a blank, border-sized bar in the background colour, inset by the
                // menu padding plus header margin on both sides.
                if (content[0] > 0)
                    headerText.setText(content[0]);
                else {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.width = (int) getResources().getDimension(R.dimen.border_size);
                    params.leftMargin = (int) (getResources().getDimension(R.dimen.menu_item_padding)
                            + getResources().getDimension(R.dimen.header_margin));
                    params.rightMargin = params.leftMargin;

                    headerText.setLayoutParams(params);
                    headerText.setBackgroundColor(ContextCompat.getColor(GuideActivity.this, R.color.background));
                    headerText.setText(" ");
                }

                // The optional first step reuses the step layout but clears its image, so only the
                // second step of a page shows a screenshot.
                if (content[1] > 0) {
                    view = inflater.inflate(R.layout.activity_guide_step, null);
                    String resourceName = getResources().getResourceEntryName(content[1]);
                    // The displayed step number is only the last character of the string's
                    // resource entry name; for example, help_doctor_add_lesion_3 shows "3".
                    String number = String.valueOf(resourceName.charAt(resourceName.length() - 1));
                    ((TextView) view.findViewById(R.id.guide_step_number)).setText(number);
                    ((TextView) view.findViewById(R.id.guide_step)).setText(content[1]);
                    ((ImageView) view.findViewById(R.id.guide_image)).setImageBitmap(null);
                    layout.addView(view);
                }

                view = inflater.inflate(R.layout.activity_guide_step, null);
                String resourceName = getResources().getResourceEntryName(content[2]);
                String number = String.valueOf(resourceName.charAt(resourceName.length() - 1));
                ((TextView) view.findViewById(R.id.guide_step_number)).setText(number);
                ((TextView) view.findViewById(R.id.guide_step)).setText(content[2]);

                ImageView wholeImageView = (ImageView) view.findViewById(R.id.guide_image);
                // Target width is the screen width minus guide_image_offset. It is used both to
                // load the bitmap and to size the ImageView.
                int expectedWidth = getResources().getDisplayMetrics().widthPixels - (int) getResources().getDimension(R.dimen.guide_image_offset);
                Bitmap wholeImage = getResourceBitmap(content[3], expectedWidth);
                wholeImageView.getLayoutParams().width = expectedWidth;
                // Height keeps the bitmap's aspect ratio, using float arithmetic. For example,
                // with expectedWidth 900 and a 600x1200 bitmap the height is 900*1200/600 = 1800.
                wholeImageView.getLayoutParams().height = (int) ((1.0f * expectedWidth * wholeImage.getHeight()) / wholeImage.getWidth());
                wholeImageView.setImageBitmap(wholeImage);

                View guideLine = view.findViewById(R.id.guide_line);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) guideLine.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                // Hides the connecting line on the last table page, or when the next row starts a
                // new section with a header. For doctors, row 2 hides it because row 3 has a
                // header, while row 0 keeps it because row 1 continues the section.
                if (guide.length == position + 1
                        || (guide.length > position + 1 && guide[position + 1][0] > 0))
                    guideLine.setVisibility(View.GONE);

                layout.addView(view);
                container.addView(layout);

                return layout;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                LinearLayout layout = (LinearLayout) object;
                // Only a page whose last child is the step RelativeLayout holds a screenshot. Its
                // child at index 3 is taken as the image view.
                if (layout.getChildCount() > 0 && layout.getChildAt(layout.getChildCount() - 1) instanceof RelativeLayout) {
                    RelativeLayout relativeLayout = (RelativeLayout) layout.getChildAt(layout.getChildCount() - 1);
                    ImageView imageView = (ImageView) relativeLayout.getChildAt(3);

                    if (imageView != null && imageView.getDrawable() != null
                            && imageView.getDrawable() instanceof BitmapDrawable
                            && ((BitmapDrawable) imageView.getDrawable()).getBitmap() != null) {
                        ((BitmapDrawable) imageView.getDrawable()).getBitmap().recycle();
                        // Clearing the view after recycling stops it from drawing a recycled
                        // bitmap, which Android rejects with an exception.
                        imageView.setImageBitmap(null);
                    }
                }
                // Pairs with the container.addView in instantiateItem; the pager expects each page
                // it created to be removed here.
                container.removeView(layout);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page view serves as its own key object, since instantiateItem returns the
                // view it added.
                return view == object;
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Updates only during the first half of a scroll, so the dot follows the page that
                // occupies most of the screen. On the tips page the position equals guide.length,
                // which has no dot, so every dot is dimmed.
                if (positionOffset < 0.5)
                    setPageIndicator(position);
            }
        });
        // Dots are built from the chosen table, so this must run after guide is assigned above.
        showPageIndicators();
        ((ViewGroup) findViewById(R.id.layout)).addView(viewPager);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the reference ensures the button is re-enabled only once per startVideo.
        if (videoButton != null) {
            videoButton.setClickable(true);
            videoButton = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Applies the same bitmap release as destroyItem to the pages the pager still holds when
        // the activity ends. Every child is cast to LinearLayout.
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            LinearLayout layout = (LinearLayout) viewPager.getChildAt(i);
            if (layout.getChildCount() > 0 && layout.getChildAt(layout.getChildCount() - 1) instanceof RelativeLayout) {
                RelativeLayout relativeLayout = (RelativeLayout) layout.getChildAt(layout.getChildCount() - 1);
                ImageView imageView = (ImageView) relativeLayout.getChildAt(3);
                if (imageView != null && imageView.getDrawable() != null
                        && imageView.getDrawable() instanceof BitmapDrawable
                        && ((BitmapDrawable) imageView.getDrawable()).getBitmap() != null) {
                    ((BitmapDrawable) imageView.getDrawable()).getBitmap().recycle();
                    imageView.setImageBitmap(null);
                }
            }
        }
    }

    /**
     * Turns the horizontal pager slide into a vertical one and hides pages that are more than one
     * page away.
     */
    private class VerticalPageTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View view, float position) {
            if (position < -1) {
                view.setAlpha(0);

            } else if (position <= 1) {
                view.setAlpha(1);
                // The X translation cancels the pager's own horizontal offset, and the Y
                // translation moves the page vertically by the same fraction. For example, at
                // position 0.5 on a 1080x1920 page the translation is X = -540 and Y = 960.
                view.setTranslationX(view.getWidth() * -position);
                view.setTranslationY(position * view.getHeight());
            } else {
                view.setAlpha(0);
            }
        }
    }

    /**
     * Table chosen in onCreate and read by the adapter and the indicators; it is null before
     * onCreate runs.
     */
    private int[][] guide;

    /**
     * A row with a nonzero header opens a section, and rows whose header is 0 continue it. This
     * grouping drives the header bar and the connecting-line rule in instantiateItem.
     */
    private int[][] guide_doctor = new int[][] {
            new int[] {
                    R.string.help_doctor_add_lesion,
                    R.string.help_doctor_add_lesion_1,
                    R.string.help_doctor_add_lesion_2,
                    R.drawable.d_a_1
            },
            new int[] {
                    0,
                    R.string.help_doctor_add_lesion_3,
                    R.string.help_doctor_add_lesion_4,
                    R.drawable.d_a_2
            },
            new int[] {
                    0,
                    0,
                    R.string.help_doctor_add_lesion_5,
                    R.drawable.d_a_3
            },
            new int[] {
                    R.string.help_doctor_analyze_lesion,
                    R.string.help_doctor_analyze_lesion_1,
                    R.string.help_doctor_analyze_lesion_2,
                    R.drawable.d_b_1
            },
            new int[] {
                    0,
                    R.string.help_doctor_analyze_lesion_3,
                    R.string.help_doctor_analyze_lesion_4,
                    R.drawable.d_b_2
            },
            new int[] {
                    0,
                    0,
                    R.string.help_doctor_analyze_lesion_5,
                    R.drawable.d_b_3
            },
    };

    /**
     * The first patient row has 0 in the first-step slot, so that page shows only its header and
     * one step with an image.
     */
    private int[][] guide_patient = new int[][] {
            new int[] {
                    R.string.help_patient_add_mole,
                    0,
                    R.string.help_patient_add_mole_1,
                    R.drawable.p_a_1
            },
            new int[] {
                    0, R.string.help_patient_add_mole_2,
                    R.string.help_patient_add_mole_3,
                    R.drawable.p_a_2
            },
            new int[] {
                    0,
                    0,
                    R.string.help_patient_add_mole_4,
                    R.drawable.p_a_3
            },
            new int[] {
                    0,
                    0,
                    R.string.help_patient_add_mole_5,
                    R.drawable.p_a_4
            },
            new int[] {
                    R.string.help_patient_analyze_mole,
                    R.string.help_patient_analyze_mole_1,
                    R.string.help_patient_analyze_mole_2,
                    R.drawable.p_b_1
            },
            new int[] {
                    0,
                    0,
                    R.string.help_patient_analyze_mole_3,
                    R.drawable.p_b_2
                },
    };

    /**
     * Adds one half-transparent empty circle per table row, copying the layout params of
     * pageIndicatorDefault. The tips page gets no dot.
     */
    private void showPageIndicators() {
        LinearLayout pageIndicatorView = (LinearLayout)findViewById(R.id.pageIndicatorView);
        View pageIndicatorDefault = findViewById(R.id.pageIndicatorDefault);
        for (int i = 0; i < guide.length; i++) {
            ImageView pageIndicatorItem = new ImageView(this);
            pageIndicatorItem.setLayoutParams(pageIndicatorDefault.getLayoutParams());
            pageIndicatorItem.setImageResource(R.drawable.circle_empty);
            pageIndicatorItem.setAlpha(0.5f);
            pageIndicatorView.addView(pageIndicatorItem);
        }
    }

    /**
     * Makes the dot at current fully opaque and all others half transparent. An index with no dot
     * dims them all.
     */
    private void setPageIndicator(int current){
        LinearLayout pageIndicatorView = (LinearLayout)findViewById(R.id.pageIndicatorView);
        for (int i = 0; i < pageIndicatorView.getChildCount(); i++) {
            if (i == current)
                pageIndicatorView.getChildAt(i).setAlpha(1f);
            else
                pageIndicatorView.getChildAt(i).setAlpha(0.5f);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.guide, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle is checked first, so the drawer handles its own menu item before the
        // skip action.
        if (menuDrawer.onOptionsItemSelected(item))
            return true;

        // Skip leads patients to WoundListActivity and doctors to PatientListActivity. For any
        // other role nothing starts, but the item is still consumed.
        if (item.getItemId() == R.id.action_skip) {
            if (LoginActivity.getRole() == User.Role.PATIENT)
                startActivity(new Intent(this, WoundListActivity.class));
            else if (LoginActivity.getRole() == User.Role.DOCTOR)
                startActivity(new Intent(this, PatientListActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void startVideo(View view) {
        // Stays empty when the role is neither doctor nor patient.
        String url = "";
        if (LoginActivity.getRole() == User.Role.DOCTOR)
            url = WelleLorApplication.BASE_URL + getString(R.string.url_instructions_doctors);
        else if (LoginActivity.getRole() == User.Role.PATIENT)
            url = WelleLorApplication.BASE_URL + getString(R.string.url_instructions_patients);

        Intent intent = new Intent(this, HomePageVideoActivity.class);
        // "url_video" is the extra key that HomePageVideoActivity reads in its onCreate.
        intent.putExtra("url_video", url);
        startActivity(intent);
        // Disabled after launching, so repeated taps do not open the video twice. onResume
        // enables it again.
        view.setClickable(false);
        videoButton = view;
    }

    private void showVideo(View view) {
        // Width is the screen width minus two icon sizes, and height scales it by screen width
        // over height. For example, on a 1080x1920 screen with a 100px icon this gives 880 and
        // 880*1080/1920 = 495.
        float width = getResources().getDisplayMetrics().widthPixels - 2 * getResources().getDimension(R.dimen.abcd_icon_size);
        int height = (int) (1.0f * width * getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().heightPixels);
        view.getLayoutParams().height = height;
        view.setVisibility(View.VISIBLE);
        findViewById(R.id.videoHint).setVisibility(View.VISIBLE);
    }

    @Override
    protected void showHelp() {
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        // The prompt is anchored at the screen centre with its arrow centred.
        getHelpPrompt(this, getString(R.string.help_guide), width / 2, height / 2, ArrowPosition.center);
    }

    /**
     * Sets where the arrow sits along the prompt and whether x is read as the prompt's left edge,
     * middle or right edge.
     */
    public enum ArrowPosition {
        left,
        center,
        right
    }

    public static void getHelpPrompt(Activity context, String prompt, View view, ArrowPosition position) {
        // Anchors the prompt just below the view's bottom-left corner, in the parent's
        // coordinates. setOverlay may later replace parent with drawer_layout when that view
        // exists.
        parent = (ViewGroup)view.getParent();

        float x = view.getX();
        float y = view.getY() + view.getHeight();
        getHelpPrompt(context, prompt, x, y, position);
    }

    /**
     * Uses window coordinates, with y set to the action bar height, so the prompt hangs below a
     * menu item. A null view shows nothing.
     */
    public static void getHelpPromptForMenu(Activity context, String prompt, View view, ArrowPosition position) {
        if (view != null) {
            float x = 0;
            float y = 0;

            int[] coordinates = new int[2];
            view.getLocationInWindow(coordinates);
            x = coordinates[0];

            if (position == ArrowPosition.left) {
                // For a left arrow, x is shifted left by half the arrow rectangle, then right by
                // one text margin; for a right arrow it is shifted right by the arrow margin plus
                // arrow size.
                x = (int) (x - context.getResources().getDimension(R.dimen.help_prompt_arrow_rectangle_size) / 2
                        + context.getResources().getDimension(R.dimen.text_margin));
            } else if (position == ArrowPosition.right) {
                x = (int) (x + context.getResources().getDimension(R.dimen.help_prompt_arrow_margin)
                        + context.getResources().getDimension(R.dimen.help_prompt_arrow_size));
            }

            if (context instanceof BaseActivity) {
                BaseActivity baseActivity = (BaseActivity) context;
                // Without a support action bar, or outside a BaseActivity, y stays 0.
                if (baseActivity.getSupportActionBar() != null)
                    y = baseActivity.getSupportActionBar().getHeight();
            }

            getHelpPrompt(context, prompt, x, y, position);
        }
    }

    public static void getHelpPrompt(Activity context, int promptLayout) {
        // Adds the layout only when no overlay exists, so a second call while one is shown does
        // nothing. No arrow placement is done for this overload.
        if (helpOverlay == null) {
            setOverlay(context);
            View view = context.getLayoutInflater().inflate(promptLayout, null);
            helpOverlay.addView(view);
        }
    }

    public static void getHelpPrompt(Activity context, String prompt, float x, float y, ArrowPosition position) {
        setOverlay(context);
        View view = context.getLayoutInflater().inflate(R.layout.help_prompt, null);
        fitText(context, prompt, view, x, y, position);
        // The prompt is added at once but positioned later, when the runnables posted by fitText
        // call showArrow.
        helpOverlay.addView(view);
    }

    private static void showArrow(Activity context, View helpPrompt, float x, float y, ArrowPosition position, float width) {
        // Prompt width is the text width plus three text margins, and its height is the text
        // height plus the arrow.
        float helpPromptWidth = width + 3 * context.getResources().getDimension(R.dimen.text_margin);
        float helpPromptHeight = context.getResources().getDimension(R.dimen.height_help_prompt)
                + context.getResources().getDimension(R.dimen.help_prompt_arrow_size);
        float rightScreenLimit = context.getResources().getDisplayMetrics().widthPixels;
        float downScreenLimit = parent.getHeight();

        ImageView arrow;
        // The arrow points up only if twice the prompt height fits below y. For example, with
        // parent height 2000, prompt height 200 and y 1700, 1700 + 400 is not below 2000, so the
        // down arrow is used and the prompt moves up to 2000 - 200 - the arrow rectangle size.
        if (y + 2 * helpPromptHeight < downScreenLimit) {
            ((ImageView) helpPrompt.findViewById(R.id.down_arrow)).setVisibility(View.GONE);
            arrow = (ImageView) helpPrompt.findViewById(R.id.up_arrow);
        } else {
            ((ImageView) helpPrompt.findViewById(R.id.up_arrow)).setVisibility(View.GONE);
            arrow = (ImageView) helpPrompt.findViewById(R.id.down_arrow);
            y = downScreenLimit - helpPromptHeight - context.getResources().getDimension(R.dimen.help_prompt_arrow_rectangle_size);
        }
        helpPrompt.setY(y);

        // If the prompt would pass the right screen edge, it becomes right-anchored flush with the
        // edge. For example, with a 1080 screen, width 600 and x 540 centred, 1140 >= 1080 gives x
        // = 480. Otherwise x is shifted by the whole width for right anchoring or by half for
        // centre.
        if (x + helpPromptWidth >= rightScreenLimit && position != ArrowPosition.right) {
            position = ArrowPosition.right;
            x = rightScreenLimit - helpPromptWidth;
        } else {
            if (position == ArrowPosition.right)
                x -= helpPromptWidth;
            else if (position == ArrowPosition.center)
                x -= helpPromptWidth / 2;
        }

        helpPrompt.setX(x);

        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) arrow.getLayoutParams();
        // The arrow's left margin centres it, or puts it at the right end; a left arrow keeps its
        // layout default.
        if (position == ArrowPosition.center) {
            marginParams.leftMargin = (int) (0.5f * (helpPromptWidth -
                    context.getResources().getDimension(R.dimen.help_prompt_arrow_rectangle_size)));
        } else if (position == ArrowPosition.right) {
            marginParams.leftMargin = (int) (helpPromptWidth - context.getResources().getDimension(R.dimen.help_prompt_arrow_size));
        }
    }

    private static void fitText(final Activity context, String prompt, final View helpPrompt, final float x,
                                final float y, final ArrowPosition position) {
        final TextView promptText = (TextView) helpPrompt.findViewById(R.id.prompt_text);
        int width = (int) context.getResources().getDimension(R.dimen.width_help_prompt);
        final int textHeight = (int) context.getResources().getDimension(R.dimen.height_help_prompt);
        // Starts at the normal width and fixed height. Line count is known only after layout,
        // hence the posted checks.
        promptText.setVisibility(View.INVISIBLE);
        promptText.setLayoutParams(new LinearLayout.LayoutParams(width, textHeight));
        promptText.setText(prompt);
        promptText.post(new Runnable() {
            @Override
            public void run() {
                final int textWidth;
                // Two lines or fewer keep the normal width. More lines switch to the large width,
                // and if the text still wraps past two lines after that layout pass, the height
                // becomes wrap_content.
                if (promptText.getLineCount() <= 2) {
                    textWidth = (int) context.getResources().getDimension(R.dimen.width_help_prompt);
                    showArrow(context, helpPrompt, x, y, position, textWidth);
                } else {
                    textWidth = (int) context.getResources().getDimension(R.dimen.width_large_help_prompt);
                    promptText.setLayoutParams(new LinearLayout.LayoutParams(textWidth, textHeight));
                    promptText.invalidate();

                    // Checked again once the wide width has been laid out.
                    promptText.post(new Runnable() {
                        @Override
                        public void run() {
                            if (promptText.getLineCount() > 2) {
                                promptText.setLayoutParams(new LinearLayout.LayoutParams(textWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
                                promptText.invalidate();
                            }
                            showArrow(context, helpPrompt, x, y, position, textWidth);
                        }
                    });
                }
            }
        });
        // This runs before either posted check, so the text becomes visible immediately and the
        // resizing follows on later frames.
        promptText.setVisibility(View.VISIBLE);
    }

    private static void setOverlay(Activity context)  {
        // Without a drawer_layout, parent keeps whatever value an earlier call left in it.
        if ((ViewGroup)context.findViewById(R.id.drawer_layout) != null)
            parent = (ViewGroup)context.findViewById(R.id.drawer_layout);

        // A new overlay is built when none exists or the current one belongs to another activity;
        // otherwise the existing one is reused and prompts stack on it.
        if (helpOverlay == null || helpOverlay != null && !helpOverlay.getContext().equals(context)) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

            helpOverlay = new FrameLayout(context);
            helpOverlay.setLayoutParams(params);

            View overlayBackground = new View(context);
            overlayBackground.setLayoutParams(params);
            overlayBackground.setBackgroundColor(Color.WHITE);
            overlayBackground.setAlpha(0.4f);
            // The 40% white background is added first, so prompt views added later draw above it.
            helpOverlay.addView(overlayBackground);

            // parent must be non-null here, which requires a drawer_layout or an earlier
            // view-based call.
            parent.addView(helpOverlay);
        }
    }

    public static void removeHelpOverlay(BaseActivity context) {
        if (helpOverlay != null) {
            context.resetShake();
            helpOverlay.removeAllViews();
            ((ViewGroup) helpOverlay.getParent()).removeView(helpOverlay);
            // Resetting to null is what lets the next getHelpPrompt build a fresh overlay. The
            // method does nothing when no overlay is shown.
            helpOverlay = null;
        }
    }
}
