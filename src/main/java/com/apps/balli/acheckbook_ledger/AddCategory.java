/*
 * Lets the user create a category, or edit or delete an existing one, by choosing a name, a colour
 * and an icon. Icons are drawables named "caticon" plus an index, looked up at run time and shown
 * in a grid. Picking an icon or a colour redraws the tinted icon at the start of the name field.
 * Intent extras choose the mode: with IS_UPDATE set, the name, colour and icon are preloaded and
 * the cancel action becomes a confirmed delete. Save inserts or updates through LedgerDB and then
 * finishes. The helper is opened in onCreate, reopened in onResume if it is null, and closed in
 * onDestroy.
 */
package com.apps.balli.acheckbook_ledger;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.apps.balli.acheckbook_ledger.colorpicker.ColorPickerDialog;

public class AddCategory extends AppCompatActivity {

    LedgerDB mDbHelper;

    EditText  catNameET;
    LinearLayout fillColorView;
    /**
     * Kept as a "#RRGGBB" string because Color.parseColor reads it on every redraw and this string
     * is what gets stored for the category.
     */
    String selectedColor = "#F40000";
    /**
     * Grid position and drawable suffix at once, so 5 means "caticon5"; this index is what is
     * saved as the icon id.
     */
    int selectedIconId;
    int[] imageIDs;
    /**
     * Square icon size in pixels, used both for grid cells and for the drawable in the name field.
     */
    int iconWidth;
    ImageView lastImage;
    /**
     * Number of slots probed, so getIcons looks up caticon0 through caticon111.
     */
    private final static int NO_OF_CAT_ICONS = 112;
    /**
     * 0 for a payment category and 1 for a deposit category; it comes from the caller's
     * CAT_IS_INCOME extra and is saved unchanged.
     */
    int isIncome = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.add_category);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true); //showing back button on action bar

        mDbHelper = new LedgerDB(this);
        mDbHelper.open();

        GlobalConfig.settings = getSharedPreferences("myPref", MODE_PRIVATE);
 
        imageIDs = new int[NO_OF_CAT_ICONS];

        DisplayMetrics metrics = GlobalConfig.getScreenWidthHeightInPixel(this);

        // Multiplies before dividing so integer division keeps precision, e.g. 1080 * 11 = 11880,
        // and 11880 / 100 gives 118 px.
        iconWidth =  (metrics.widthPixels *11/100);

        fillColorView = (LinearLayout)findViewById(R.id.fillColorView);
        fillColorView.setBackgroundColor(Color.parseColor(selectedColor));

        catNameET = (EditText) findViewById(R.id.categoryTV);
        // Shows icon 0 in the default colour until the user picks something; setImageColor sets
        // bounds, which setCompoundDrawables needs.
        catNameET.setCompoundDrawables(setImageColor(0, selectedColor), null, null, null);

        GridView gridView = (GridView) findViewById(R.id.gridview);
        getIcons();//getting icons and assigning the resource id to imageIDs array

        final ImageAdapter adapter = new ImageAdapter(this);
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // The grid position can be used directly as the icon index because getIcons fills
                // imageIDs[i] with caticon i.
                selectedIconId = position;

                catNameET.setCompoundDrawables(setImageColor(selectedIconId, selectedColor), null, null, null);
                adapter.notifyDataSetChanged();
            }
        });

        fillColorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Display chooser dialog
                ColorPickerDialog cpDialog = new ColorPickerDialog(AddCategory.this, Color.parseColor(selectedColor), new ColorPickerDialog.OnColorPickerListener() {
                    @Override
                    public void onOk(ColorPickerDialog dialog, int color) {
                        // Masks off the alpha byte and prints six upper-case hex digits, e.g.
                        // 0xFF12AB00 becomes "#12AB00", keeping the string form parseColor and the
                        // database expect.
                        selectedColor = String.format("#%06X", (0xFFFFFF & color));
                        fillColorView.setBackgroundColor(Color.parseColor(selectedColor));
                        catNameET.setCompoundDrawables(setImageColor(selectedIconId, selectedColor), null, null, null);
                    }

                    @Override
                    public void onCancel(ColorPickerDialog dialog) {

                    }
                });
                cpDialog.show();
            }
        });

        // Defaults to 0, a payment category, when the extra is absent.
        isIncome = getIntent().getIntExtra("CAT_IS_INCOME",0);

        if(getIntent().getBooleanExtra("IS_UPDATE", false))//we are updating
        {
            String currentCatName = getIntent().getStringExtra("CAT_NAME");

            // Values from the tapped list row replace the defaults before the name field and
            // swatch are redrawn below.
            selectedColor = getIntent().getStringExtra("CAT_COLOR");
            selectedIconId = getIntent().getIntExtra("CAT_ICON_ID", 0);

            getSupportActionBar().setTitle(getString(R.string.edit));

            catNameET.setText(currentCatName);
            fillColorView.setBackgroundColor(Color.parseColor(selectedColor));
            catNameET.setCompoundDrawables(setImageColor(selectedIconId, selectedColor), null, null, null);
        }
        else//we are adding
        {
            getSupportActionBar().setTitle(getString(R.string.add_cat));
        }

    }

    private void getIcons() {
        int id;
        for (int i = 0; i < imageIDs.length; i++) {
            // getIdentifier returns 0 when no drawable has that name, so a missing icon leaves 0
            // in its slot.
            id = getResources().getIdentifier("caticon" + i, "drawable", getPackageName());
            imageIDs[i] = id;
        }
    }

    private void showDialogForDelete(){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.delete_confirmation));
        builder.setMessage(getString(R.string.delete_cat_msg));

        builder.setCancelable(true)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Deletes by the CAT_ID extra (-1 if absent) and closes the screen; the
                        // list reloads itself when it resumes.
                        mDbHelper.deleteCategory(getIntent().getIntExtra("CAT_ID",-1));
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Nothing will be done if "No" is clicked
                    }
                });

        AlertDialog alert = builder.create();
        alert.setIcon(android.R.drawable.ic_dialog_alert);
        alert.show();
    }

    public void onResume(){
        super.onResume();
        // Opens a helper only when none is held, so repeated resumes do not open extra
        // connections.
        if(mDbHelper==null){
            mDbHelper = new LedgerDB(this);
            mDbHelper.open();
        }
    }

    public void onDestroy() {
        super.onDestroy();
        if(mDbHelper!=null){
            mDbHelper.close();
            mDbHelper = null;
        }
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.save_cancel_menu, menu);

        if(getIntent().getBooleanExtra("IS_UPDATE", false))//we are updating
        {
            // In edit mode the cancel slot is turned into a delete action, which
            // onOptionsItemSelected routes to the confirmation dialog.
            MenuItem canceItem = menu.findItem(R.id.cancelBtn);
            canceItem.setIcon(R.drawable.ic_action_discard).setTitle(getString(R.string.delete));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;

            case R.id.saveBtn:

                // Trimming makes a name of only spaces count as empty; then nothing is saved and
                // the screen stays open.
                String categoryName = catNameET.getText().toString().trim();

                if(categoryName!=null && categoryName.length()>0){

                    if(getIntent().getBooleanExtra("IS_UPDATE", false))//we are updating
                    {
                        // Edits the row named by CAT_ID (-1 if the extra is missing) with the
                        // current name, colour, icon and type.
                        mDbHelper.updateCategory(getIntent().getIntExtra("CAT_ID",-1), categoryName, selectedColor, selectedIconId, isIncome);
                    }
                    else{
                        mDbHelper.insertCategory(categoryName, selectedColor, selectedIconId, isIncome);
                    }
                    finish();
                }
                break;

            case R.id.cancelBtn:

                if(getIntent().getBooleanExtra("IS_UPDATE", false))//we are updating
                {
                    showDialogForDelete();
                }
                else{
                    finish();
                }
                break;
        }
        // Every item, handled or not, still returns the superclass result.
        return super.onOptionsItemSelected(item);
    }

    private Drawable setImageColor(int catIconId, String catColor){

        // Resolves the drawable by the same "caticon" + index naming as getIcons.
        // Mutated so the tint stays on this copy and does not reach the icon grid, which shares
        // the resource's state.
        Drawable img = ResourcesCompat.getDrawable(getResources(), getResources().getIdentifier("caticon" + catIconId, "drawable", getPackageName()), null).mutate();
        // Bounds are required because setCompoundDrawables draws with the drawable's own bounds
        // rather than its intrinsic size.
        img.setBounds(0, 0, iconWidth, iconWidth);

        // MULTIPLY tints the icon: white pixels take the chosen colour and transparent pixels stay
        // transparent.
        img.setColorFilter(new PorterDuffColorFilter(Color.parseColor(catColor), PorterDuff.Mode.MULTIPLY));

        return img;
    }

    /**
     * Supplies one grid cell per slot in imageIDs; item and id are both just the position.
     */
    public class ImageAdapter extends BaseAdapter {
        private Context context;

        public ImageAdapter(Context c)
        {
            context = c;
        }

        //---returns the number of images---
        public int getCount() {
            return imageIDs.length;
        }

        //---returns the ID of an item---
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        //---returns an ImageView view---
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            // Reuses a recycled cell when given one; only new cells get their square size, crop
            // and padding.
            if (convertView == null) {
                imageView = new ImageView(context);
                imageView.setLayoutParams(new AbsListView.LayoutParams(iconWidth, iconWidth));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                imageView.setPadding(5, 5, 5, 5);
            } else {
                imageView = (ImageView) convertView;
            }

            // Set on every call because a recycled cell may still show the icon of another
            // position.
            imageView.setImageResource(imageIDs[position]);

            return imageView;
        }
    }

}
