/*
 * Lets the user pick an auxiliary tank part number from a spinner, enter a main tank size and
 * miles per gallon, and choose gallon or percent display, then builds a setup packet in the static
 * RXArray. onCreate reads saved values from MainActivity.TankDataBundle and chooses which
 * string-array list the spinner shows. The spinner listener copies the chosen tank's table from
 * TankData into AuxFuelTankSize, AuxMaxR, AuxMinR and TankData.RArray, and sendMessage later reads
 * those fields, checks the connection state, validates the inputs and lays out the packet with a
 * checksum. A Timer reads TimeOutTimer each second to toggle keep-screen-on; back press and the
 * RawData, Status, Connect, Diagnostics and Quit-confirm paths cancel it before leaving.
 */
package com.example.ble_uart;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class SetupActivity extends AppCompatActivity {


    private Toolbar mTopToolbar;
    /**
     * Toolbar title; (char) 0x2122 is the trademark sign, placed between the two string parts.
     */
    public static String SetupBarTitle = "TRAX 4"+ (char) 0x2122+" SETUP";
    private EditText mEdit;
    /**
     * Static so other code can read it; sendMessage clamps it to 0..99 before storing it in the
     * bundle and the packet.
     */
    public static byte VehicleMPG;
    private EditText mMPG;
    public static final String TAG = "SetupActivity";
    public boolean ConfigPresent;
    private int index;
    private int AuxMaxR;
    private int AuxMinR;
    /**
     * Gallon count of the selected aux table; it also sets how many resistance entries the packet
     * carries (size+1). It stays 0 unless the bundle or a spinner pick sets it.
     */
    private int AuxFuelTankSize =0;
    private int MainFuelTankSize = 0;
    /**
     * Part number parsed from the spinner text; written high byte first into the packet right
     * after the resistance table.
     */
    private int TankChosen;
    private int TankPartNo;
    public Spinner spinner;
    public ArrayAdapter<CharSequence> adapter;
    /**
     * True only while the spinner's current pick is "Custom"; it makes sendMessage zero the table
     * and part number instead of using TankData.RArray.
     */
    boolean custom_tank_selected=false;
    public int checksum_calculated;
    /**
     * Starting value of the checksum: 65535 minus each covered byte, plus one, which is 65536
     * minus the byte sum.
     */
    public int checksum_seed = 65535;
    /**
     * Setup packet built by sendMessage, of length 18 + 2*AuxFuelTankSize; it is set just before
     * MainActivity.SetupCompleted.
     */
    public static byte[] RXArray;
    String TankStr = "(Tanks V3.0)";
    protected int mPos;
    protected String mSelection;
    public static byte FuelRateAvailable;
    /**
     * Last value read from the bundle's TimeOutTimer key; above 60 the keep-screen-on flag is
     * cleared.
     */
    int TimeOutTimer;
    Timer timer;
    TimerTask timerTask;
    /**
     * Written by dialog callbacks and read by sendMessage after its nested loop returns; true
     * means go ahead and build the packet.
     */
    private boolean resultValue;
    /**
     * Compared with the ConnectionState int in UartService.TankDataBundle; any other value is
     * treated as not connected.
     */
    private int STATE_CONNECTED = 2;
    /**
     * True when the saved part number is in neither the main nor the legacy list, so the screen
     * opens on the custom list.
     */
    public boolean Custom_Tank ;
    /**
     * Created while the activity is constructed on the UI thread, so timer work posted here runs
     * on that thread. sendMessage declares its own local handler that shadows this one.
     */
    final Handler handler = new Handler();
    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setup);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The field's current value, false on a new instance, is the default when the bundle has
        // no ConfigPresent key.
        ConfigPresent = MainActivity.TankDataBundle.getBoolean("ConfigPresent", ConfigPresent);
        if (ConfigPresent) {
            TankPartNo = MainActivity.TankDataBundle.getInt("AuxTankPartNo", TankData.TankSelected);
        } else {

            // With no saved config this part number is the starting choice.
            TankPartNo = 16063;
        }
        Log.d(TAG, "Current Tankpart# is " + TankPartNo);

        spinner = findViewById(R.id.spinner);
        // Create an ArrayAdapter using the string array and a default spinner layout
        adapter = ArrayAdapter.createFromResource(this,
                R.array.tanks_array, R.layout.new_spinner);
        TextView tanks_textvw = findViewById(R.id.textView24);
        tanks_textvw.setText(TankStr);
        // Lookup order is the main tanks list, then the legacy list, then the custom list. E.g. a
        // saved part found only in legacy_array opens the spinner on that list; one found in
        // neither sets Custom_Tank.
        Custom_Tank = false;
        //verify if tank is in list
        if (adapter.getPosition(Integer.toString(TankPartNo)) == -1) {
            adapter = ArrayAdapter.createFromResource(this,
                    R.array.legacy_array, R.layout.new_spinner);
            if (adapter.getPosition(Integer.toString(TankPartNo)) == -1) {
                Custom_Tank = true;
                adapter = ArrayAdapter.createFromResource(this,
                        R.array.custom_array, R.layout.new_spinner);
            }
        }
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinner.setAdapter(adapter);
        // The listener fills the aux tank fields and swaps lists; Spinner also reports the
        // selection made just below once laid out, so the fields match the shown tank before any
        // touch.
        myOnItemSelectedListener selectedListener = new myOnItemSelectedListener(this, adapter);
        spinner.setOnItemSelectedListener(selectedListener);
        Log.d(TAG, "Custom Tank? " + Custom_Tank);
        // In the non-custom case the match uses TankData.TankSelected rather than TankPartNo; if
        // no entry matches, the spinner keeps its default position.
        if (Custom_Tank) { selectSpinnerValue(spinner, "Custom");}
        else { selectSpinnerValue(spinner, Integer.toString(TankData.TankSelected));}



        mTopToolbar=findViewById(R.id.toolbar);
        mTopToolbar.setTitle(SetupBarTitle);
        setSupportActionBar(mTopToolbar);
        ActionBar ab = getSupportActionBar();

        ab.setHomeAsUpIndicator(R.drawable.ic_menu);

        // Each read falls back to the TankData or MainActivity value when the key is absent.
        MainFuelTankSize = MainActivity.TankDataBundle.getInt("MainFuelTankSize", TankData.MainFuelTankSize);
        VehicleMPG = MainActivity.TankDataBundle.getByte("MilesPerGallon", TankData.MPG);
        FuelRateAvailable =  MainActivity.TankDataBundle.getByte("FuelRateAvailable", MainActivity.FuelRateAvailable);

        RadioButton gallons_button;
        RadioButton percent_button;
        gallons_button = findViewById(R.id.use_gallons);
        percent_button = findViewById(R.id.use_pct);


        // TankDisplayUnits 1 means percent and any other value means gallons; onRadioButtonClicked
        // writes it back.
        if (TankData.TankDisplayUnits == 1) { //use percentages
            percent_button.setChecked(true);
            gallons_button.setChecked(false);
        } else { //use gallons
            percent_button.setChecked(false);
            gallons_button.setChecked(true);
        }


        mEdit = findViewById (R.id.editText);
        mEdit.setSelection(0);
        // The two-character limit keeps the main tank size at 99 or less, the same bound
        // sendMessage checks.
        mEdit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(2)});
        mEdit.setText(Integer.toString(MainFuelTankSize));


        // This field has no length filter, so its 0..99 range is applied only in sendMessage.
        mMPG= findViewById (R.id.editText2);
        mMPG.setSelection(0);
        mMPG.setText(Integer.toString(VehicleMPG));

        // For a custom tank no spinner case runs, so this saved size is what sizes the packet's
        // table.
        AuxFuelTankSize = MainActivity.TankDataBundle.getInt("AuxTankSize", AuxFuelTankSize);


    }


    /**
     * Linear scan that compares each item's toString with myString and selects the first match;
     * with no match the selection is left unchanged.
     */
    private void selectSpinnerValue(Spinner spinner, String myString)
    {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(myString)) {
                spinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * Keeps the context and adapter it was built with, but its callbacks work on the outer
     * activity's spinner and adapter fields.
     */
    public class myOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        Activity mLocalContext;
        ArrayAdapter<CharSequence> mLocalAdapter;

        public myOnItemSelectedListener(Activity context, ArrayAdapter<CharSequence> local_adapter){
            mLocalContext= context;
            mLocalAdapter = local_adapter;
        }

        /**
         * Entries fall into three kinds: "Legacy" and "Main" switch the spinner's list, "Custom"
         * only sets the flag, and any other text is parsed as a part number and loads that tank's
         * table.
         */
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            mPos = pos;
            mSelection = parent.getItemAtPosition(pos).toString();




            // Replacing the adapter swaps the spinner to the legacy parts, from which the user
            // picks again.
            if (mSelection.equals("Legacy")) {
                adapter = ArrayAdapter.createFromResource(SetupActivity.this,
                        R.array.legacy_array, R.layout.new_spinner);
                adapter.notifyDataSetChanged();
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // Apply the adapter to the spinner
                spinner.setAdapter(adapter);
                Log.d(TAG, "Legacy selected ");
            } else {

                // Goes back to the main tanks list.
                if (mSelection.equals("Main")) { // return to tank selection
                    adapter = ArrayAdapter.createFromResource(SetupActivity.this,
                            R.array.tanks_array, R.layout.new_spinner);
                    adapter.notifyDataSetChanged();
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(adapter);

                } else {
                    // Leaves AuxFuelTankSize, AuxMaxR and AuxMinR at their earlier values;
                    // sendMessage zeroes the table for this case.
                    if (mSelection.equals("Custom")) {
                        custom_tank_selected = true;
                    } else {
                        custom_tank_selected = false;
                        Log.d(TAG, "Custom tank not selected!");

                        // Every entry other than Legacy, Main or Custom must be numeric text,
                        // since Integer.parseInt throws NumberFormatException otherwise.
                        TankChosen = Integer.parseInt(mSelection);
                        Log.d(TAG, "Selected Tankpart# is " + TankChosen);

                        // Each TankData table holds the size at [0], max resistance at [1], min
                        // resistance at [2], then size+1 resistance values from [3]. E.g. size 30
                        // copies indices 3..33 into RArray[0..30], so a table needs at least
                        // size+4 entries.
                        switch (mSelection) {

                            case "16063":
                                AuxFuelTankSize = TankData.Aux70TB[0];
                                AuxMaxR = TankData.Aux70TB[1];
                                AuxMinR = TankData.Aux70TB[2];
                                // Each listed pick replaces RArray with exactly AuxFuelTankSize+1
                                // values, the count sendMessage later reads.
                                TankData.RArray = new int[AuxFuelTankSize+1];
                                for (index = 0; index < (AuxFuelTankSize + 1); index++) {
                                    TankData.RArray[index] = TankData.Aux70TB[index + 3];
                                }

                                break;

                            case "16180":
                                AuxFuelTankSize = TankData.Aux37XB[0];
                                AuxMaxR = TankData.Aux37XB[1];
                                AuxMinR = TankData.Aux37XB[2];
                                TankData.RArray = new int[AuxFuelTankSize+1];
                                for (index = 0; index < (AuxFuelTankSize + 1); index++) {
                                    TankData.RArray[index] = TankData.Aux37XB[index + 3];
                                }

                                break;

                            case "16181":
                                AuxFuelTankSize = TankData.Aux50ASXB[0];
                                AuxMaxR = TankData.Aux50ASXB[1];
                                AuxMinR = TankData.Aux50ASXB[2];
                                TankData.RArray = new int[AuxFuelTankSize+1];
                                for (index = 0; index < (AuxFuelTankSize + 1); index++) {
                                    TankData.RArray[index] = TankData.Aux50ASXB[index + 3];
                                }

                                break;

                            case "16182":
                                AuxFuelTankSize = TankData.Aux75ASXB[0];
                                AuxMaxR = TankData.Aux75ASXB[1];
                                AuxMinR = TankData.Aux75ASXB[2];
                                TankData.RArray = new int[AuxFuelTankSize+1];
                                for (index = 0; index < (AuxFuelTankSize + 1); index++) {
                                    TankData.RArray[index] = TankData.Aux75ASXB[index + 3];
                                }

                                break;

                            case "16183":
                                AuxFuelTankSize = TankData.Aux98ASXB[0];
                                AuxMaxR = TankData.Aux98ASXB[1];
                                AuxMinR = TankData.Aux98ASXB[2];
                                TankData.RArray = new int[AuxFuelTankSize+1];
                                for (index = 0; index < (AuxFuelTankSize + 1); index++) {
                                    TankData.RArray[index] = TankData.Aux98ASXB[index + 3];
                                }

                                break;
                            case "32784":
                                AuxFuelTankSize = TankData.earthroamer[0];
                                AuxMaxR = TankData.earthroamer[1];
                                AuxMinR = TankData.earthroamer[2];
                                TankData.RArray = new int[AuxFuelTankSize+1];
                                for (index = 0; index < (AuxFuelTankSize + 1); index++) {
                                    TankData.RArray[index] = TankData.earthroamer[index + 3];
                                }

                                break;

                            case "17114":
                                AuxFuelTankSize = TankData.Aux35ICC[0];
                                AuxMaxR = TankData.Aux35ICC[1];
                                AuxMinR = TankData.Aux35ICC[2];
                                TankData.RArray = new int[AuxFuelTankSize+1];
                                for (index = 0; index < (AuxFuelTankSize + 1); index++) {
                                    TankData.RArray[index] = TankData.Aux35ICC[index + 3];
                                }
                                break;

                            case "10612":
                                AuxFuelTankSize = TankData.Aux30CC[0];
                                AuxMaxR = TankData.Aux30CC[1];
                                AuxMinR = TankData.Aux30CC[2];
                                TankData.RArray = new int[AuxFuelTankSize+1];
                                for (index = 0; index < (AuxFuelTankSize + 1); index++) {
                                    TankData.RArray[index] = TankData.Aux30CC[index + 3];
                                }
                                break;

                            case "10495":
                                AuxFuelTankSize = TankData.Aux34CC[0];
                                AuxMaxR = TankData.Aux34CC[1];
                                AuxMinR = TankData.Aux34CC[2];
                                TankData.RArray = new int[AuxFuelTankSize+1];
                                for (index = 0; index < (AuxFuelTankSize + 1); index++) {
                                    TankData.RArray[index] = TankData.Aux34CC[index + 3];
                                }
                                break;

                            case "14588":
                                AuxFuelTankSize = TankData.Aux50ADXB[0];
                                AuxMaxR = TankData.Aux50ADXB[1];
                                AuxMinR = TankData.Aux50ADXB[2];
                                TankData.RArray = new int[AuxFuelTankSize+1];
                                for (index = 0; index < (AuxFuelTankSize + 1); index++) {
                                    TankData.RArray[index] = TankData.Aux50ADXB[index + 3];
                                }
                                break;

                            case "14632":
                                AuxFuelTankSize = TankData.Aux74XB[0];
                                AuxMaxR = TankData.Aux74XB[1];
                                AuxMinR = TankData.Aux74XB[2];
                                TankData.RArray = new int[AuxFuelTankSize+1];
                                for (index = 0; index < (AuxFuelTankSize + 1); index++) {
                                    TankData.RArray[index] = TankData.Aux74XB[index + 3];
                                }
                                break;
                            case "13172":
                                AuxFuelTankSize = TankData.Aux45HW[0];
                                AuxMaxR = TankData.Aux45HW[1];
                                AuxMinR = TankData.Aux45HW[2];
                                TankData.RArray = new int[AuxFuelTankSize+1];
                                for (index = 0; index < (AuxFuelTankSize + 1); index++) {
                                    TankData.RArray[index] = TankData.Aux45HW[index + 3];
                                }
                                break;
                            case "15841":
                                AuxFuelTankSize = TankData.Aux100XB[0];
                                AuxMaxR = TankData.Aux100XB[1];
                                AuxMinR = TankData.Aux100XB[2];
                                TankData.RArray = new int[AuxFuelTankSize+1];
                                for (index = 0; index < (AuxFuelTankSize + 1); index++) {
                                    TankData.RArray[index] = TankData.Aux100XB[index + 3];
                                }
                                break;

                            case "16186":
                                AuxFuelTankSize = TankData.Aux30TB[0];
                                AuxMaxR = TankData.Aux30TB[1];
                                AuxMinR = TankData.Aux30TB[2];
                                TankData.RArray = new int[AuxFuelTankSize+1];
                                for (index = 0; index < (AuxFuelTankSize + 1); index++) {
                                    TankData.RArray[index] = TankData.Aux30TB[index + 3];
                                }

                                break;

                            case "16187":
                                AuxFuelTankSize = TankData.Aux50TB[0];
                                AuxMaxR = TankData.Aux50TB[1];
                                AuxMinR = TankData.Aux50TB[2];
                                TankData.RArray = new int[AuxFuelTankSize+1];
                                for (index = 0; index < (AuxFuelTankSize + 1); index++) {
                                    TankData.RArray[index] = TankData.Aux50TB[index + 3];
                                }

                                break;

                            case "16188":
                                AuxFuelTankSize = TankData.Aux40TB[0];
                                AuxMaxR = TankData.Aux40TB[1];
                                AuxMinR = TankData.Aux40TB[2];
                                TankData.RArray = new int[AuxFuelTankSize+1];
                                for (index = 0; index < (AuxFuelTankSize + 1); index++) {
                                    TankData.RArray[index] = TankData.Aux40TB[index + 3];
                                }

                                break;
                            // Both part numbers load the same table.
                            case "16189":
                            case "16190":
                                AuxFuelTankSize = TankData.Aux50FDCC[0];
                                AuxMaxR = TankData.Aux50FDCC[1];
                                AuxMinR = TankData.Aux50FDCC[2];
                                TankData.RArray = new int[AuxFuelTankSize+1];
                                for (index = 0; index < (AuxFuelTankSize + 1); index++) {
                                    TankData.RArray[index] = TankData.Aux50FDCC[index + 3];
                                }

                                break;
                            case "10265":
                                AuxFuelTankSize = TankData.Aux98ADXB[0];
                                AuxMaxR = TankData.Aux98ADXB[1];
                                AuxMinR = TankData.Aux98ADXB[2];
                                TankData.RArray = new int[AuxFuelTankSize+1];
                                for (index = 0; index < (AuxFuelTankSize + 1); index++) {
                                    TankData.RArray[index] = TankData.Aux98ADXB[index + 3];
                                }

                                break;
                            case "16637":
                                AuxFuelTankSize = TankData.Aux40RamBoxXB[0];
                                AuxMaxR = TankData.Aux40RamBoxXB[1];
                                AuxMinR = TankData.Aux40RamBoxXB[2];
                                TankData.RArray = new int[AuxFuelTankSize+1];
                                for (index = 0; index < (AuxFuelTankSize + 1); index++) {
                                    TankData.RArray[index] = TankData.Aux40RamBoxXB[index + 3];
                                }

                                break;
                            case "16625":
                                AuxFuelTankSize = TankData.Aux50ASXBRCB[0];
                                AuxMaxR = TankData.Aux50ASXBRCB[1];
                                AuxMinR = TankData.Aux50ASXBRCB[2];
                                TankData.RArray = new int[AuxFuelTankSize+1];
                                for (index = 0; index < (AuxFuelTankSize + 1); index++) {
                                    TankData.RArray[index] = TankData.Aux50ASXBRCB[index + 3];
                                }

                                break;
                            case "16755":
                                AuxFuelTankSize = TankData.Aux75ASXBRCB[0];
                                AuxMaxR = TankData.Aux75ASXBRCB[1];
                                AuxMinR = TankData.Aux75ASXBRCB[2];
                                TankData.RArray = new int[AuxFuelTankSize+1];
                                for (index = 0; index < (AuxFuelTankSize + 1); index++) {
                                    TankData.RArray[index] = TankData.Aux75ASXBRCB[index + 3];
                                }

                                break;
                            case "16758":
                                AuxFuelTankSize = TankData.Aux100XBRCB[0];
                                AuxMaxR = TankData.Aux100XBRCB[1];
                                AuxMinR = TankData.Aux100XBRCB[2];
                                TankData.RArray = new int[AuxFuelTankSize+1];
                                for (index = 0; index < (AuxFuelTankSize + 1); index++) {
                                    TankData.RArray[index] = TankData.Aux100XBRCB[index + 3];
                                }

                                break;
                            // A number not listed here leaves the aux fields and RArray from the
                            // previous pick, while TankChosen still takes the new number.
                            default:

                        }
                    }
                }
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }

    }

    /**
     * Only a button that is now checked changes TankDisplayUnits: 0 for gallons, 1 for percent.
     */
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch(view.getId()) {
            case R.id.use_gallons:
                if (checked) {
                    TankData.TankDisplayUnits = 0;

                }
                break;
            case R.id.use_pct:
                if (checked) {
                    TankData.TankDisplayUnits = 1;
                   }
                break;
            default:break;
            }
    }


    /**
     * Runs up to three steps in order: confirm erasing a custom tank, check the module connection,
     * then validate the fields and build RXArray. Each dialog is made blocking by running
     * Looper.loop() on the UI thread until a button or cancel posts to the local handler.
     */
    public void sendMessage(View view) {



        // Throwing from the handler ends the nested Looper.loop() once a dialog button is pressed
        final Handler handler = new Handler() {
            public void handleMessage(Message mesg) {
                throw new RuntimeException();

            }
        };
        // Back or a tap outside a dialog answers like its No/OK button, so the nested loop ends.
        final DialogInterface.OnCancelListener cancelled = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                resultValue = false;
                handler.sendMessage(handler.obtainMessage());
            }
        };

        // Confirmation is asked only when the screen opened on a custom tank and the current pick
        // is something else; every other case sets resultValue true with no dialog.
        if(Custom_Tank) {
            if (!custom_tank_selected) {
                new AlertDialog.Builder(SetupActivity.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("Erasing Custom Tank")
                        .setMessage("Erasing custom tank will require reloading using USB. Are you sure want to do this?")
                        .setNegativeButton(R.string.popup_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                resultValue = false;
                                handler.sendMessage(handler.obtainMessage());
                            }
                        })
                        .setPositiveButton(R.string.popup_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                resultValue = true;
                                handler.sendMessage(handler.obtainMessage());
                            }

                        })

                        .setOnCancelListener(cancelled)
                        .show();
                // This runs a nested message loop on the UI thread and returns only when a dialog
                // button's or cancel's message makes the handler throw. The empty catch is what ends the wait,
                // so it must stay.
                try {
                    Looper.loop();

                } catch (RuntimeException e2) {

                }
                Log.d(TAG, "result is " + resultValue);

            } else
            {
                resultValue = true;
            }
        }else {resultValue = true;}
        // Runs even after the user answered No, since this check does not look at resultValue.
        if(UartService.TankDataBundle.getInt("ConnectionState") != STATE_CONNECTED)
        {
            // Show warning message
            new AlertDialog.Builder(SetupActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Error")
                    .setMessage("Phone is not connected to Module.\r\nPlease connect to module or go to Connect/Disconnect page")
                    .setPositiveButton(R.string.popup_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            resultValue = false;
                            handler.sendMessage(handler.obtainMessage());
                        }

                    })
                    .setOnCancelListener(cancelled)
                    .show();
            try{
                Looper.loop();

            }
            catch(RuntimeException e2)

            {

            }
            Log.d(TAG, "result is " + resultValue);
            // After OK or cancel, resultValue is false, so the packet block below is skipped and
            // the screen returns to MainActivity.
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            stoptimertask();
            finish();


        }

        if (resultValue == true) {


            // Empty or blank text is rejected with a toast and the method returns, leaving the
            // screen open.
            if (mEdit.getText().toString().trim().length() == 0 ) {
                Toast.makeText(SetupActivity.this, "You did not enter a valid tank size", Toast.LENGTH_LONG).show();
                return;

            } else {
                MainFuelTankSize = Integer.parseInt(mEdit.getText().toString());

            }

            // Parses again to apply the upper bound; with the two-character filter only values up
            // to 99 can pass.
            if (Integer.parseInt(mEdit.getText().toString()) > 99) {
                Toast.makeText(SetupActivity.this, "You did not enter a valid tank size", Toast.LENGTH_LONG).show();
                return;
            } else {
                // Clamps a negative entry such as -5 to 0.
                MainFuelTankSize = Math.max(0, Math.min(MainFuelTankSize, 99));
            }

            if (mMPG.getText().toString().trim().length() == 0 ) {
                Toast.makeText(SetupActivity.this, "You did not enter a valid MPG", Toast.LENGTH_LONG).show();
                return;
            } else {
                // Bounded to 99 before the byte cast so 150 becomes 99 instead of wrapping; a
                // negative entry such as -3 stays -3 after the cast and the next line raises it to
                // 0.
                VehicleMPG = (byte) Math.min(Integer.parseInt(mMPG.getText().toString()), 99);
                VehicleMPG = (byte) Math.max(0, Math.min(VehicleMPG, 99));

            }

            Log.d(TAG, "Main tank in gallons: " + MainFuelTankSize);

            Log.d(TAG, "Aux tank in gallons: " + AuxFuelTankSize);
            Log.d(TAG, "MPG: " + VehicleMPG);
            // MPG is saved to the bundle here, before the packet is built.
            MainActivity.TankDataBundle.putByte("MilesPerGallon", VehicleMPG);


            // With n = AuxFuelTankSize: bytes 0-3 header, 4 main size, 5 aux size, 6-7 max
            // resistance, 8 min resistance, size+1 two-byte resistance values from 9, part number
            // at 11+2n, MPG at 13+2n, checksum at 14+2n, CR LF at 16+2n. E.g. n = 30 gives a
            // 78-byte packet.
            RXArray = new byte [18+(2*AuxFuelTankSize)];
            RXArray[0] = 0x54; // T
            RXArray[1] = 0x44; // D
            RXArray[2] = 0x30; // 0
            RXArray[3] = 0x00; // 0

            RXArray[4] = (byte) MainFuelTankSize; //ignore MSB, this is to set a new Main tank size.
            // Only the low byte of each size is sent, so sizes must fit in 0..255.
            RXArray[5] = (byte) AuxFuelTankSize;
            // High byte then low byte: AuxMaxR 300 gives 1 then 44.
            RXArray[6] = (byte) (AuxMaxR / 256);  //auxR max MSB
            RXArray[7] = (byte) (AuxMaxR % 256); //auxR max LSB
            // Only one byte is sent for the minimum.
            RXArray[8] = (byte) AuxMinR;
            // aux tank data
            if (custom_tank_selected) {
                // The same size+1 slots are written as for a listed tank, so the bytes after them
                // keep their positions.
                for (index = 0; index < (AuxFuelTankSize+1); index++) {
                    RXArray[9 + (2 * index)] = 0; // set to zero for programming via USB only
                    RXArray[10 + (2 * index)] = 0;

                }
                // The part number slot follows the table: 9 + 2n + 2 = 11 + 2n, the byte after the
                // last entry's low byte at 10 + 2n.
                RXArray[9 + (2 * AuxFuelTankSize) +2] = 0;
                RXArray[10 + (2 * AuxFuelTankSize) +2] = 0;
            }
            else {

                for (index = 0; index < (AuxFuelTankSize+1); index++) {
                    // Each resistance value is sent high byte first; only its low 16 bits fit in
                    // the two bytes.
                    RXArray[9 + (2 * index)] = (byte) (TankData.RArray[index] / 256);
                    RXArray[10 + (2 * index)] = (byte) (TankData.RArray[index] % 256);
                }
                RXArray[9 + (2 * AuxFuelTankSize) +2] = (byte) (TankChosen/256);
                RXArray[10 + (2 * AuxFuelTankSize) +2]= (byte) (TankChosen % 256);
            }

            Log.d(TAG, "MPG: " + VehicleMPG);
            RXArray[13 + (2 * AuxFuelTankSize)] = VehicleMPG;   // miles per gallon
            // These two slots are zeroed first and then overwritten by the checksum below.
            RXArray[14 + (2 * AuxFuelTankSize)] = 0;
            RXArray[15 + (2 * AuxFuelTankSize)] = 0;

            // The packet ends in carriage return (13) and line feed (10), which lie outside the
            // checksum.
            RXArray[16 + (2 * AuxFuelTankSize)] =  13;
            RXArray[17 + (2 * AuxFuelTankSize)] =  10;

// CHECKSUM CALCULATOR

            checksum_calculated = checksum_seed;
            // Covers bytes 0 through 13+2n, header through MPG, each taken unsigned via & 0xFF.
            // E.g. a byte sum of 1000 gives 65535 - 1000 + 1 = 64536, sent as 252 then 24.
            for (index = 0; index < (14 + (2 * AuxFuelTankSize)); index++) {

                checksum_calculated -= (RXArray[index] & 0xFF);
            }
            checksum_calculated += 1;


            // Stored high byte first in the two slots zeroed above.
            RXArray[14 + (2 * AuxFuelTankSize)] = (byte) (checksum_calculated / 256);
            RXArray[15 + (2 * AuxFuelTankSize)] = (byte) (checksum_calculated % 256);




            Log.e(TAG, "Checksum 4 setup " + checksum_calculated);


            // Set only after the whole packet and checksum are in place.
            MainActivity.SetupCompleted = true;
            Log.d(TAG, "SetupCompleted " + MainActivity.SetupCompleted);

            finish(); // go back to MainActivity

        }

    }

    ////////// Timer /////////////////////////////////////////////////////
    @Override
    protected void onResume(){
        // Each resume starts a fresh timer; startTimer cancels any earlier one.
        super.onResume();
        //start handler
        startTimer();
    }

    /**
     * A new Timer is made on each resume and replaces the one before. The first check runs after
     * 500 ms, then every 1000 ms.
     */
    public void startTimer() {
        // Drop a timer left over from an earlier resume
        if (timer != null) {
            timer.cancel();
        }
        //set a new Timer
        timer = new Timer();

        //initialize the TimerTask's job
        initializeTimerTask();

        //schedule the timer, after the first 500ms the TimerTask will run every 1000ms
        timer.schedule(timerTask, 500, 1000); //
    }

    /**
     * Cancels the timer, drops its cancelled tasks and clears the field so the next startTimer
     * builds a new one. It expects startTimer to have run first, as onResume does.
     */
    public void stoptimertask() {
        //stop the timer
        timer.cancel();
        timer.purge();
        timer = null;
    }

    /**
     * The task runs on the Timer's own thread, so it only posts to the field handler and the
     * window flags change on the UI thread.
     */
    public void initializeTimerTask() {
        timerTask = new TimerTask() {
            public void run() {
                // Run on UI thread
                handler.post(new Runnable() {
                    public void run() {
                        // The field's last value is the default when the bundle lacks the key.
                        TimeOutTimer = MainActivity.TankDataBundle.getInt("TimeOutTimer",TimeOutTimer);
                        // Above 60 the screen may sleep; 60 or below keeps it on. Checked every
                        // second, so the flag follows the bundle within about one second.
                        if (TimeOutTimer> 60) {

                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                        else {

                            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                        }
                    }//run
                });
            }
        };
    }
    //////////////////////////////////////////////////////////////////////
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_items_main, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        // Each item that navigates away stops the timer before finishing this activity.
        switch (item.getItemId()) {
            case R.id.RawData: {

                Intent intent = new Intent(this, DiagDataActivity.class); //Diag Data Activity
                startActivity(intent);
                stoptimertask();
                finish();

                return true;

            }


            case R.id.Quit: {

                // Only Yes acts: it stops the timer and brings MainActivity to the top with
                // should_finish set, clearing activities above it; No just closes the dialog and
                // the timer keeps running.
                final Intent intent = new Intent(this, MainActivity.class);
                new AlertDialog.Builder(this)

                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.popup_title)
                        .setMessage(R.string.popup_message)
                        .setPositiveButton(R.string.popup_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                stoptimertask();
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("should_finish", true);
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton(R.string.popup_no, null)
                        .show();

                return true;
            }



            case R.id.Diagnostics: {

                // Opens the error screen only when a DTC code is set or the pump is flagged as
                // disconnected; otherwise the tap is consumed with no action.
                if ((TankData.DTC_Code != 0) || (MainActivity.NewDTCData.pump_disconnected)) {
                    Intent intent = new Intent(this, Error1Activity.class); //Diagnostics Activity
                    startActivity(intent);
                    stoptimertask();
                    finish();
                }
                return true;
            }


            // Returns to the previous activity by finishing, without starting a new one.
            case R.id.Status: {

                stoptimertask();
                finish();

                return true;


            }


            case R.id.Connect: {

                Intent intent = new Intent(this, CommActivity.class); //Connect Activity
                startActivity(intent);
                stoptimertask();
                finish();

                return true;
            }


            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);


        }

    }

    @Override
    public void onBackPressed(){
        // Back stops the timer and finishes without calling super.onBackPressed().
        stoptimertask();
        finish();

    }}
