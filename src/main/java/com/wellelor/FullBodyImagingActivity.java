/*
 * Lists the current patient's stored body-part images under a toolbar spinner filter. It runs in
 * one of two modes, chosen from a shared-preference flag. The legacy mode builds spinner rows from
 * the fixed parts table of site, facing and side codes. The other mode builds rows from template
 * groups that it deserializes from JSON intent extras and sorts by facing. Each spinner selection
 * stores the filter in fields and calls showList, which queries the database, builds a new list
 * adapter and starts a server task. updateContent later refills that adapter, and addImage and the
 * next-row action both act on the current filter.
 */
package com.wellelor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/**
 * The deprecation warning is silenced for the older setTextAppearance(Context, int) overload,
 * which both drop-down views use on pre-Marshmallow devices.
 */
@SuppressWarnings("deprecation")
public class FullBodyImagingActivity extends BaseActivity {

    /**
     * Stays null until the first showList call; updateContent checks for that before refilling it.
     */
    private ListViewAdapter adapter;
    /**
     * Shared handler obtained once in onCreate; every image query in this activity goes through
     * it.
     */
    private BodyPartDatabaseHandler fullBodyDB;

    /**
     * Latest query result, replaced by showList and updateContent and read by showHelp to decide
     * whether to point at a row.
     */
    private List<BodyPartImage> images;
    /**
     * Used in both modes; the next-row menu action reads its position and adapter.
     */
    private Spinner bodyPartsSpinner;

    // Each row is {body_site, facing, body_side}; rows with body_site -1 and a facing other than -1 are headers
    private final static int[][] parts = {
            {-1, 0, -1},    // Front facing
            {11, 0, -1},
            {9, 0, 1},
            {12, 0, -1},
            {9, 0, 0},
            {2, 0, 1},
            {2, 0, 0},
            {1, 0, 1},
            {1, 0, 0},
            {-1, 1, -1},    // Back facing
            {11, 1, -1},
            {9, 1, 0},
            {12, 1, -1},
            {9, 1, 1},
            {2, 1, 0},
            {2, 1, 1},
            {1, 1, 0},
            {1, 1, 1},
            {-1, 3, -1},    // Left facing
            {11, 3, -1},
            {12, 3, -1},
            {2, 3, 1},
            {1, 3, 1},
            {2, 3, 0},
            {1, 3, 0},
            {-1, 2, -1},    // Right facing
            {11, 2, -1},
            {12, 2, -1},
            {2, 2, 1},
            {1, 2, 1},
            {2, 2, 0},
            {1, 2, 0},
            {-1, -2, -1},
            {-1, -1, -1}                                    // All patients
    };

    /**
     * Id of the synthetic group that stands for every image: showList leaves the template id list
     * empty for it, and addImage returns to the caller instead of opening the camera.
     */
    private static final int ALL_IMAGES = -3;
    /**
     * Facing code of the disabled row near the end of parts, which getBody_site labels with the
     * all-patients string.
     */
    private static final int FACING_ALL = -2;


    
    /**
     * Re-read in updateContent; its ssid keys every image query and it is passed to each server
     * task.
     */
    private Patient patient;
    /**
     * Legacy-mode filter: seeded from intent extras in setupTbpView, then overwritten from the
     * selected parts row. It is passed to getImageList, to CameraActivity and compared in
     * checkLocation.
     */
    private int body_site;
    private int facing;
    private int body_side;

    /**
     * Computed from the template's internal name in setupTbp2View.
     */
    private boolean translateGroupStrings = false;
    private boolean is_total_body_2;
    /**
     * Current TBP2 filter. It starts as the group from the intent extra, or an empty group, and
     * then follows the spinner through templateGroups.
     */
    private TbpTemplateGroup selectedGroup;
    private TbpTemplate active_template;
    /**
     * Kept index-aligned with the TBP2 spinner rows, so a spinner position can be used directly as
     * an index. Header rows get a placeholder group to hold that alignment.
     */
    private ArrayList<TbpTemplateGroup> templateGroups;
    /**
     * Raw template JSON, kept so addImage can forward it to CameraActivity unchanged.
     */
    private String templateString;

    /**
     * Header labels indexed by facing code, so a group's facing must lie between 0 and 5 to get
     * its own header; index 6 is the all-facing label.
     */
    private int[] facings = new int[] {
            R.string.anterior_facing,
            R.string.posterior_facing,
            R.string.right_facing,
            R.string.left_facing,
            R.string.top_facing,
            R.string.bottom_facing,
            R.string.all_facing,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fbi_list);

        // The flag read here fixes the mode for the lifetime of the activity; nothing reads it
        // again.
        SharedPreferences prefs = this.getSharedPreferences(getString(R.string.shared_preferences), MODE_PRIVATE);
        is_total_body_2 = prefs.getBoolean(getString(R.string.total_body_2), false);

        fullBodyDB = BodyPartDatabaseHandler.getInstance(this);

        patient = PageChangeClickListener.Current.getPatient(this);

        if(patient == null)
            finish();

        if(is_total_body_2){
            setupTbp2View();
        } else {
            setupTbpView();
        }

        // The drawer icon is replaced by an up arrow, which onOptionsItemSelected routes to
        // NavigationMenu.navigateUp.
        menuDrawer = NavigationMenu.setup(this);
        menuDrawer.setDrawerIndicatorEnabled(false);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void setupTbp2View() {

        Gson gson = new Gson();
        // Both extras carry JSON. The group extra is optional and falls back to an empty group.
        String active_group =getIntent().getStringExtra("TbpTemplateGroupExtra");
        templateString =getIntent().getStringExtra("TbpTemplateExtra");
        templateGroups = new ArrayList<>();

        if (active_group != null) {
            selectedGroup = gson.fromJson(active_group, TbpTemplateGroup.class);
        } else {
            selectedGroup = new TbpTemplateGroup();
        }
        active_template = gson.fromJson(templateString, TbpTemplate.class);

        // True only when the template has an internal name that matches neither the extended nor
        // the simplified string.
        translateGroupStrings = active_template.getInternal_name() != null && !(
                active_template.getInternal_name().equals(getString(R.string.extended)) ||
                        active_template.getInternal_name().equals(getString(R.string.simplified)));

        setupSpinnerTbp2();
    }

    private void setupTbpView(){
        // Missing extras default to -1, which matches the all-patients row {-1,-1,-1} in parts.
        body_site = getIntent().getIntExtra(getString(R.string.body_site), -1);
        facing = getIntent().getIntExtra(getString(R.string.facing), -1);
        body_side = getIntent().getIntExtra(getString(R.string.body_side), -1);

        bodyPartsSpinner = findViewById(R.id.fbi_list);
        List<String> string_parts = new ArrayList<>();
        int initialSelection = -1;

        // Adding one label per parts row keeps spinner positions equal to parts indices, which the
        // adapter and the listener both rely on.
        for (int i = 0; i < parts.length; i++) {
            string_parts.add(getBody_site(parts[i][0], parts[i][1], parts[i][2]));
            // Only the first row equal to all three extras becomes the initial selection.
            if (initialSelection < 0 &&
                    parts[i][0] == body_site &&
                    parts[i][1] == facing &&
                    parts[i][2] == body_side) {
                initialSelection = i;
            }
        }

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, R.layout.toolbar_text_view, string_parts) {
            final LayoutInflater inflater = LayoutInflater.from(FullBodyImagingActivity.this);

            @NonNull
            @Override
            public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
                final int[] part = parts[position];

                final ViewHolder holder;
                if (convertView == null) {
                    convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
                    holder = new ViewHolder();
                    holder.view = convertView.findViewById(android.R.id.text1);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder)convertView.getTag();
                }
                int style = R.style.TextStyle;
                int color = R.color.background;

                // Rows that isEnabled rejects are drawn with the header style and background so
                // they read as section titles.
                if (!isEnabled(position)) {
                    style = R.style.HeaderTextStyle;
                    color = R.color.header;
                }

                // The single-argument setTextAppearance exists from API 23; older devices need the
                // overload that takes a context.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                    holder.view.setTextAppearance(style);
                else
                    holder.view.setTextAppearance(FullBodyImagingActivity.this, style);
                holder.view.setText(string_parts.get(position));
                holder.view.setBackgroundColor(ContextCompat.getColor(FullBodyImagingActivity.this, color));

                return holder.view;
            }

            @Override
            public boolean isEnabled(int position) {
                final int[] part = parts[position];
                // Example: {-1, 1, -1} is disabled, and so is the FACING_ALL row {-1, -2, -1},
                // while {11, 1, -1} and {-1, -1, -1} stay selectable.
                return !(part[0] == -1 && part[1] != -1);
            }
        };
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
        bodyPartsSpinner.setAdapter(spinnerAdapter);
        bodyPartsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                // Copies the chosen row into the filter fields before showList reads them.
                body_site = parts[arg2][0];
                facing = parts[arg2][1];
                body_side = parts[arg2][2];
                showList();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        // The listener registered just above loads the list for this starting row.
        bodyPartsSpinner.setSelection(initialSelection);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.fbi_list, menu);
        NavigationMenu.tint(menu, R.id.action_add);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            NavigationMenu.navigateUp(this);
            return true;
        }

        if (id == R.id.action_add) {
            addImage();
            return true;
        }

        // Move to the next entry, wrapping around and skipping a header
        if (id == R.id.action_next) {
            // Trace in legacy mode with 34 rows: from position 33, pos becomes -1 and then 0. Row
            // 0 is a header, so it is skipped and the selection lands on 1. From position 31, pos
            // becomes 32, a header, and the selection lands on 33.
            int pos = bodyPartsSpinner.getSelectedItemPosition();

            int length = ((ArrayAdapter<?>)bodyPartsSpinner.getAdapter()).getCount();
            // Wraps around: after the last row, pos is set to -1 so the increment below gives 0.
            if (pos + 1 >= length)
                pos = -1;

            ++pos;

            if (!((ArrayAdapter<?>)bodyPartsSpinner.getAdapter()).isEnabled(pos))
                ++pos;
            bodyPartsSpinner.setSelection(pos);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Re-checks the patient and reloads images each time the activity comes back from being
        // stopped.
        updateContent();
    }

    private void showList() {
        if(is_total_body_2){
            // Left empty for the all-images group. For any other group,
            // TbpActivity.groupToAllFacingSideSite expands the group's body parts into id arrays.
            ArrayList<int[]> valid_template_ids = new ArrayList<>();
            if(selectedGroup.getId()!=ALL_IMAGES)
                valid_template_ids = TbpActivity.groupToAllFacingSideSite(selectedGroup.getBody_parts());
            images = fullBodyDB.getImageListTBP(patient.getSsid(), valid_template_ids);
        } else {
            images = fullBodyDB.getImageList(patient.getSsid(), body_site, facing, body_side);
        }

        ListView listView = findViewById(R.id.listView);
        List<Item> items = new ArrayList<>();
        for (BodyPartImage image : images) {
            items.add(new BodyImageListItem(this, image));
        }

        // A new adapter is built on every selection; updateContent later refills this same
        // instance instead of creating another.
        adapter = new ListViewAdapter(this, R.layout.list_item_checkup, items);
        listView.setAdapter(adapter);

        final SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        // Each selection also starts a FullBodyImagingTask against the server with the new adapter
        // and a false flag; a pull-to-refresh starts another with true.
        HttpRequest.connectServer(this, new FullBodyImagingTask(this, swipeRefreshLayout, patient, adapter, false));

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reads the adapter field when the refresh happens, so it targets whatever adapter
                // the latest selection created.
                HttpRequest.connectServer(FullBodyImagingActivity.this, new FullBodyImagingTask(FullBodyImagingActivity.this, swipeRefreshLayout,
                        patient, adapter, true));
            }
        });

        // When the selected view has no images and the patient's last imaging date differs from
        // DateUtil.getDate(1), the activity goes straight to addImage.
        if (!patient.getLast_date_fbi().equals(DateUtil.getDate(1)) && images.size() == 0)
            addImage();
    }

    public void addImage() {
        if(is_total_body_2) {
            // A null group or the all-images group has no single target. The activity hands
            // RESULT_OK with the show-message flag back to its caller and closes.
            if(selectedGroup==null || selectedGroup.getId() == ALL_IMAGES) {
                Intent intent = new Intent(this, TbpActivity.class);
                intent.putExtra(getString(R.string.show_message), true);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                Gson gson = new Gson();
                Intent intent = new Intent(this, CameraActivity.class);
                // The image type travels as the enum's ordinal. The group is serialized back to
                // JSON, so the camera screen receives the same two extras this activity was
                // started with.
                intent.putExtra(getString(R.string.image_type), GalleryImage.Type.BODY_PART_IMAGE.ordinal());
                intent.putExtra("TbpTemplateGroupExtra", gson.toJson(selectedGroup));
                intent.putExtra("TbpTemplateExtra", templateString);
                startActivity(intent);
            }
        } else {
            // body_site -1 covers the header rows and the all-patients row, none of which names
            // one place, so the map screen opens instead of the camera.
            if (body_site == -1) {
                Intent intent = new Intent(this, FullBodyImagingMapActivity.class);
                intent.putExtra(getString(R.string.show_message), true);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, CameraActivity.class);
                intent.putExtra(getString(R.string.image_type), GalleryImage.Type.BODY_PART_IMAGE.ordinal());
                intent.putExtra(getString(R.string.body_site), body_site);
                intent.putExtra(getString(R.string.facing), facing);
                intent.putExtra(getString(R.string.body_side), body_side);
                startActivity(intent);
            }
        }
    }

    @Override
    public void updateContent() {
        // Re-read on every call because the current patient may have changed, or been deleted,
        // while another screen was shown.
        patient = PageChangeClickListener.Current.getPatient(this);
        if (patient == null || patient.getIs_deleted()) {
            finish();
            return;
        }

        // Same query as showList, but without creating a new adapter or starting a server task.
        if(is_total_body_2){
            ArrayList<int[]> valid_template_ids = new ArrayList<>();
            if(selectedGroup.getId()!=ALL_IMAGES)
                valid_template_ids = TbpActivity.groupToAllFacingSideSite(selectedGroup.getBody_parts());
            images = fullBodyDB.getImageListTBP(patient.getSsid(), valid_template_ids);
        } else {
            images = fullBodyDB.getImageList(patient.getSsid(), body_site, facing, body_side);
        }

        // Before the spinner's first selection no adapter exists, so there is nothing to refill.
        if (adapter == null)
            return;

        adapter.clear();
        for (BodyPartImage i : images) {
            adapter.add(new BodyImageListItem(this, i));
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * In TBP2 mode only template_id is compared with the selected group's id and the other three
     * arguments are ignored. In legacy mode all three location codes must equal the current
     * filter.
     */
    public boolean checkLocation(int template_id, int body_site, int facing, int body_side){
        if(is_total_body_2) {
            return selectedGroup.getId() == template_id;
        } else {
            return !(this.body_site != body_site || this.facing != facing || this.body_side != body_side);
        }
    }

    @Override
    public void showHelp() {
        View menu = findViewById(R.id.action_add);
        GuideActivity.getHelpPromptForMenu(this, getString(R.string.help_fbi_add_new),
                menu, GuideActivity.ArrowPosition.right);

        // The second prompt is shown only when images exist and a row view is on screen.
        if (images != null && images.size() > 0) {
            View v = findViewById(R.id.list_item);
            if (v != null) {
                // Example: a row 120 px tall at y 40 gives y = 160, so the prompt is placed 320 px
                // down and centred horizontally.
                int y = (int)(v.getHeight() + v.getY());
                DisplayMetrics dm = getResources().getDisplayMetrics();
                GuideActivity.getHelpPrompt(this, getString(R.string.help_fbi_select_row),
                        dm.widthPixels / 2, y * 2, GuideActivity.ArrowPosition.center);
            }
        }
    }

    private void setupSpinnerTbp2() {
        bodyPartsSpinner = findViewById(R.id.fbi_list);

        List<String> string_parts = new ArrayList<>();
        int initialSelection = -1;
        // Starts at -1 so the first group always opens a new header.
        int lastFacing = -1;
        // Position 1 is the all-images row, used when the preselected group's id matches none of
        // the template's groups.
        int initialPosition = 1;

        final List<TbpTemplateGroup> sortedTemplateGroups = active_template.getGroups();
        // Sorting by facing gathers the rows under one header per facing. Collections.sort is
        // stable, so groups with the same facing keep their template order.
        Collections.sort(sortedTemplateGroups, new Comparator<TbpTemplateGroup>() {
            @Override
            public int compare(TbpTemplateGroup a, TbpTemplateGroup b) {
                if(a.getFacing() < b.getFacing()) {
                    return -1;
                }
                if(a.getFacing() > b.getFacing()) {
                    return 1;
                }
                return 0;
            }
        });

        final HashSet<Integer> positions = new HashSet<>();

        // Rows 0 and 1 both get the all-facing label: row 0 is a disabled header and row 1 is the
        // selectable all-images entry. Both map to the same ALL_IMAGES group in templateGroups.
        string_parts.add(getString(facings[6]));
        TbpTemplateGroup tbpTemplateGroup = new TbpTemplateGroup();
        tbpTemplateGroup.setId(ALL_IMAGES);
        templateGroups.add(tbpTemplateGroup);
        templateGroups.add(tbpTemplateGroup);
        positions.add(0);
        string_parts.add(getString(facings[6]));
        for (int i = 0; i < sortedTemplateGroups.size(); i++) {
            TbpTemplateGroup btg = sortedTemplateGroups.get(i);
            // A change of facing inserts a disabled header row and a placeholder group together,
            // keeping templateGroups aligned with string_parts. Example: facings 1, 0, 0 sort to
            // 0, 0, 1 and give rows 0 header, 1 all, 2 anterior header, 3, 4, 5 posterior header,
            // 6, with positions {0, 2, 5}.
            if(lastFacing != btg.getFacing()) {
                lastFacing = btg.getFacing();
                string_parts.add(getString(facings[lastFacing]));
                positions.add(string_parts.size() - 1);
                templateGroups.add(new TbpTemplateGroup());
            }
            templateGroups.add(btg);
            string_parts.add(getBody_site_TBP(this,btg.getLabel()));
            // No break follows, so the last group whose id equals the preselected id becomes the
            // initial row.
            if(selectedGroup.getId() == btg.getId()) {
                initialSelection = string_parts.size() - 1;
            }
        }
        if (initialSelection == -1) { initialSelection = initialPosition; }



        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, R.layout.toolbar_text_view, string_parts) {
            final LayoutInflater inflater = LayoutInflater.from(FullBodyImagingActivity.this);

            @NonNull
            @Override
            public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
                final ViewHolder holder;
                if (convertView == null) {
                    convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
                    holder = new ViewHolder();
                    holder.view = convertView.findViewById(android.R.id.text1);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder)convertView.getTag();
                }
                int style = R.style.TextStyle;
                int color = R.color.background;

                // Header text is upper-cased only for display; the stored labels stay unchanged.
                if (!isEnabled(position)) {
                    style = R.style.HeaderTextStyle;
                    color = R.color.header;
                    holder.view.setText(string_parts.get(position).toUpperCase());
                } else {
                    holder.view.setText(string_parts.get(position));
                }

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                    holder.view.setTextAppearance(style);
                else
                    holder.view.setTextAppearance(FullBodyImagingActivity.this, style);
                holder.view.setBackgroundColor(ContextCompat.getColor(FullBodyImagingActivity.this, color));

                return holder.view;
            }

            @Override
            public boolean isEnabled(int position) {
                // Disabled positions are exactly those recorded in positions: row 0 and each
                // facing header.
                return !positions.contains(position);
            }
        };
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
        bodyPartsSpinner.setAdapter(spinnerAdapter);
        bodyPartsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                // The spinner position indexes templateGroups directly because both lists were
                // built in step.
                selectedGroup = templateGroups.get(arg2);


                showList();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        bodyPartsSpinner.setSelection(initialSelection);
    }

    /**
     * Builds the label for one parts row: the all-patients and facing-header rows are named here,
     * and every other row is named by a temporary BodyPartImage.
     */
    private String getBody_site(int body_site, int facing, int side) {
        String str = "";

        if (body_site == -1 && facing == -1 && side == -1)
            return getString(R.string.allPatients);

        if (body_site == -1) {
            str = " " + getString(R.string.facing);
            if (facing == FACING_ALL)   return getString(R.string.allPatients);
            if (facing == 0)            return getString(R.string.frontLocation) + str;
            if (facing == 1)            return getString(R.string.backLocation) + str;
            // The right and left strings are format strings that take " facing" as an argument,
            // whereas the front and back labels append it.
            if (facing == 2)            return getString(R.string.right, str);
            if (facing == 3)            return getString(R.string.left, str);
        }

        // Also reached with body_site -1 when facing is none of the codes handled above.
        BodyPartImage image = new BodyPartImage();
        image.setBody_site(body_site);
        image.setFacing(facing);
        image.setBody_side(side);
        return image.getBody_site_string(this);
    }

    /**
     * Turns a group label of the form "site" or "site - side" into display text for the current
     * role. Patients first get the patient wording for the site; if that lookup fails, and always
     * for doctors, the physician mapping is tried. Text after a second dash is dropped. Example:
     * "a - b" splits into "a " and " b", which are trimmed to the keys "a" and "b".
     */
    static String getBody_site_TBP(Context c, String str) {
        String[] tokens = str.split("-");
        str = tokens[0].trim();
        int index = -1;

        String[] sitesPhysicians = c.getResources().getStringArray(R.array.tbp_body_part_names);
        String[] sitesPatient = sitesPhysicians;

        if (LoginActivity.getRole() == User.Role.PATIENT) {
            List<String> sitesMap = Arrays.asList(c.getResources().getStringArray(R.array.tbp_body_part_patient_mappings));
            sitesPatient = c.getResources().getStringArray(R.array.tbp_body_part_names_patients);
            index = sitesMap.indexOf(str);
            if (index > -1)
                str = sitesPatient[index];
        }

        // index stays -1 for roles other than patient, so those roles also get the physician
        // wording.
        if (index == -1 || LoginActivity.getRole() == User.Role.DOCTOR) {
            List<String> sitesMap = Arrays.asList(c.getResources().getStringArray(R.array.tbp_body_part_mappings));
            index = sitesMap.indexOf(str);
            // An unknown key leaves the trimmed token itself as the label.
            if (index >= 0 && index < sitesPhysicians.length)
                str = sitesPhysicians[index];
        }

        if (tokens.length > 1) {
            String side = tokens[1].trim();
            List<String> sidesMap = Arrays.asList(c.getResources().getStringArray(R.array.tbp_facing_names_mappings));
            int idx = sidesMap.indexOf(side);
            // Doctors get physician side names; every other role gets the patient ones.
            String[] sidesList = c.getResources().getStringArray(LoginActivity.getRole() == User.Role.DOCTOR ?
                    R.array.tbp_facing_names_physician : R.array.tbp_facing_names_patient);
            if (idx >= 0 && idx < sitesPhysicians.length)
                side = sidesList[idx];

            // The side part is appended even when it had no mapping, in its trimmed raw form.
            str += " - " + side;
        }

        return  str;
    }

    /**
     * Caches a drop-down row's TextView in the recycled view's tag, so getDropDownView avoids a
     * findViewById call on each reuse.
     */
    static class ViewHolder {
        TextView view;
    }
}
