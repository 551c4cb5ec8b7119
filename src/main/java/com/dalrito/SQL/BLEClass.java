/*
 * Holds one BLE device record in memory alongside fan, light and timer state fields, and reads and
 * writes that record in the BLE table of the shared SQLite database. The constructor first resets
 * the state fields with InitParameter. It then stores a database handle in the static Database
 * field inherited from DataBaseClass and loads the row whose UUID matches its argument. Only the
 * six text fields are persisted. InsertData, SaveData, DeleteData and the queries all use that
 * same static handle, so every instance works on one connection.
 */
package com.dalrito.SQL;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;

public class BLEClass extends DataBaseClass
{
    private String TAG = "BLEClass ===========";
    private String Tag_eucaly="devB test.....";
    private boolean TAG_Eucaly=true;

    /**
     * Persisted text fields, one per column of the BLE table; each stays "" until GetBLE finds a
     * matching row.
     */
    public String Name = "";
    public String MAC = "";
    public String UUID = "";
    public String Pass = "";
    public String Ver = "";
    public String Model = "";

    /**
     * The fan, light and timer fields live only in memory; neither InsertData nor SaveData writes
     * them.
     */
    public int Fan_Info_Power;
    public boolean Fan_Info_Natural;
    public boolean Fan_Info_Reverse;
    public boolean Fan_Info_DC;

    public int Fan_Now_Power;
    public boolean Fan_Now_Natural;
    public boolean Fan_Now_Reverse;
    public boolean Fan_Now_DCReverse;


    public int Fan_Save_Power;
    public boolean Fan_Save_Natural;


    public boolean Light_Info_Up_Exist;
    public boolean Light_Info_Down_Exist;
    public boolean Light_Info_Up_Dimmer;
    public boolean Light_Info_Down_Dimmer;


    public boolean Light_Now_Up_Power;
    public boolean Light_Now_Down_Power;
    public int Light_Now_Up_Dimmer;
    public int Light_Now_Down_Dimmer;

    public boolean Timer_Info_On_Exist;
    public boolean Timer_Info_Off_Exist;
    public boolean Timer_Info_On_Repeat;
    public boolean Timer_Info_Off_Repeat;

    public boolean Timer_Now_On_Power;
    public boolean Timer_Now_Off_Power;
    public int Timer_Now_On_Time;
    public int Timer_Now_Off_Time;
    public boolean Timer_Now_On_Repeat;
    public boolean Timer_Now_Off_Repeat;

    /**
     * InitParameter runs first so the state fields hold defaults even when no row matches. The
     * boolean from GetBLE is ignored, so an unknown UUID leaves the text fields "".
     */
    public BLEClass(Context CTX, String BLE)
    {
        super(CTX);
        if(TAG_Eucaly) Log.d(Tag_eucaly+"BLEClass" ,"BLESQL2");
        InitParameter();
        // Opening a new database file runs onCreate, which also assigns Database; this line then
        // sets the static handle that all later queries use.
        Database = getReadableDatabase();
        GetBLE(BLE); // load the stored record for this UUID
    }

    /**
     * Inserts unconditionally, so a UUID that already exists gets a second row; SearchBLE can
     * check first.
     */
    public void InsertData(String nullColumnHack)
    {
        ContentValues CV = new ContentValues();
        CV.put("NAME", Name);
        CV.put("MAC", MAC);
        CV.put("UUID", UUID);
        CV.put("PASS", Pass);
        CV.put("VER", Ver);
        CV.put("MODEL", Model);
        Database.insert("BLE", nullColumnHack, CV);
        CV.clear();
    }

    public void DeleteData(String BLE)
    {
        // Removes every row with that UUID; String.valueOf turns a null argument into the text
        // "null", which is then matched literally.
        Database.delete("BLE", "UUID = ?", new String[]{String.valueOf(BLE)});
    }

    /**
     * Rows are matched by the argument, not by the UUID field, and the UUID field is written back.
     * A changed UUID field therefore re-keys the row, and all rows sharing the old UUID are
     * updated.
     */
    public void SaveData(String BLE)
    {
        ContentValues CV = new ContentValues();
        CV.put("NAME", Name);
        CV.put("MAC", MAC);
        CV.put("UUID", UUID);
        CV.put("PASS", Pass);
        CV.put("VER", Ver);
        CV.put("MODEL", Model);
        Database.update("BLE", CV, "UUID = ?", new String[]{String.valueOf(BLE)});
        Log.d(TAG, "devA---save BLE data");
        CV.clear();
    }

    public boolean GetBLE(String UUID)
    {
        // The limit of "1" means only the first matching row is read when duplicates exist.
        Cursor C = Database.query("BLE", null, "UUID = ?", new String[]{String.valueOf(UUID)}, null, null, null, "1");
        if(C.moveToFirst())
        {
            Name = C.getString(C.getColumnIndex("NAME"));
            MAC = C.getString(C.getColumnIndex("MAC"));
            // The parameter shadows the field, so this. is needed to store it.
            this.UUID = UUID;
            Pass = C.getString(C.getColumnIndex("PASS"));
            Ver = C.getString(C.getColumnIndex("VER"));
            Model = C.getString(C.getColumnIndex("MODEL"));

            C.close();
            return true;
        }
        else
        {C.close();return false;}
    }


    /**
     * Runs the same query as GetBLE but copies nothing; it only reports whether a row exists.
     */
    public boolean SearchBLE(String UUID)
    {
        Cursor C = Database.query("BLE", null, "UUID = ?", new String[]{String.valueOf(UUID)}, null, null, null, "1");
        if(C.moveToFirst())
        {C.close();return true;}
        else
        {C.close();return false;}
    }

    /**
     * Fan_Info_DC, Fan_Now_DCReverse and the Fan_Save fields are not set here and keep their Java
     * defaults of 0 or false.
     */
    public void InitParameter()
    {

        Fan_Info_Power= 5;
        Fan_Info_Natural = true;
        Fan_Info_Reverse = true;

        Fan_Now_Power= 3;
        Fan_Now_Natural = true;
        Fan_Now_Reverse = false;

        Light_Info_Up_Exist = true;
        Light_Info_Down_Exist = true;
        Light_Info_Up_Dimmer = true;
        Light_Info_Down_Dimmer = true;


        Light_Now_Up_Power = true;
        Light_Now_Down_Power = true;
        Light_Now_Up_Dimmer = 100;
        Light_Now_Down_Dimmer = 30;

        Timer_Info_On_Exist= true;
        Timer_Info_Off_Exist= true;
        Timer_Info_On_Repeat= true;
        Timer_Info_Off_Repeat= true;

        Timer_Now_On_Power = true;
        Timer_Now_Off_Power= true;
        Timer_Now_On_Time =0;
        Timer_Now_Off_Time =0;
        Timer_Now_On_Repeat= true;
        Timer_Now_Off_Repeat= true;
    }
    private Handler TimerLoop = new Handler();
    public  int iCount=0;
    // Cycles the fan power and dimmer levels through demo values
    private Runnable runnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Power cycles 1, 2, 3, then back to 1; from the default 3 the first run gives 1.
            if(Fan_Now_Power>=3)
                Fan_Now_Power=1;
            else
                Fan_Now_Power++;

            // The up dimmer climbs by one to 60, then drops to 25, so from the default 100 the
            // first run sets 25. The down dimmer goes 30, 31 and so on up to 70, then resets to
            // 50.
            if(Light_Now_Up_Dimmer<60)
                Light_Now_Up_Dimmer++;
            else
                Light_Now_Up_Dimmer=25;
            if(Light_Now_Down_Dimmer<70)
                Light_Now_Down_Dimmer++;
            else
                Light_Now_Down_Dimmer=50;
        }

    };
}
