/*
 * Connects a Unity game to native Android code through static methods that Unity calls directly.
 * Most of them open MainActivity with an Intent whose "Func" extra names the request, plus an
 * "InAppNum" code for purchase requests. Results go back to Unity's "PluginManager" object through
 * UnitySendMessage. InitPlugin has to run first, because it stores the Activity that the screen
 * launchers and both version lookups use. getAppVersion reads the installed version name, while
 * getMarketVersionFast downloads the store page for this package and takes the version text from
 * it.
 */
package com.example.mylibrary;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class UnityBinder
{

    /**
     * Set only by InitPlugin and shared by every static method here, so until that call it is null
     * and any method that uses it throws a NullPointerException.
     */
    public static Activity mAactivity		= null;
    public static String	TAG             = "EDITPLUGIN";

    /**
     * Keeps the activity for later calls, then asks MainActivity to handle "InitPlugin"; this
     * class sends nothing to Unity here.
     */
    public static void InitPlugin(Activity activity)
    {
        Log.d(TAG, "InitPlugin");

        mAactivity = activity;

        Intent intent = new Intent(mAactivity, MainActivity.class);
        intent.putExtra("Func", "InitPlugin");
        mAactivity.startActivity(intent);
    }

    public static void InitAddon()
    {
        Log.d(TAG, "InitPlugin InitAddon");
        // Unity delivers the argument "SUCCESS!" to the OnInitPlugins method of a scene object
        // named "PluginManager".
        UnityPlayer.UnitySendMessage("PluginManager", "OnInitPlugins", "SUCCESS!");
    }

    public static String getMessage()
    {
        return "Edith Plugins - Unity Binder Event";
    }


    public static String getAppVersion()
    {
        // Returned when the package lookup throws NameNotFoundException; on success the value is
        // whatever versionName holds.
        String device_version = "0.0.0";

        try
        {
            PackageInfo info = mAactivity.getPackageManager().getPackageInfo(mAactivity.getPackageName(), 0);
            device_version = info.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        return device_version;
    }

    public static void CheckUpdate()
    {
        // Both versions are fetched, but the results are not used
        getAppVersion();
        getMarketVersionFast();
    }

    /**
     * Returns "0.0.0" if opening, connecting or reading throws, null if the page lacks the marker,
     * and otherwise the trimmed text that follows the marker.
     */
    public static String getMarketVersionFast()
    {
        String Package = mAactivity.getPackageName();
        String mData ="";
        String mVer =  "0.0.0";
        try
        {
            URL mUrl = new URL("https://play.google.com/store/apps/details?id=" + Package );
            HttpURLConnection mConnection = (HttpURLConnection) mUrl.openConnection();

            if (mConnection == null)
            {
                return  mVer;
            }

            // The connection attempt is limited to 5000 ms, and a timeout there lands in the catch
            // block, which returns "0.0.0".
            mConnection.setConnectTimeout(5000);
            mConnection.setUseCaches(false);
            mConnection.setDoOutput(false);

            // Only a 200 reply is read. Any other status leaves mData empty, so the search below
            // returns -1 and the method returns null.
            if ( mConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                BufferedReader mReader = new BufferedReader(new InputStreamReader(mConnection.getInputStream()));
                while (true)
                {
                    String line = mReader.readLine();
                    if (line == null)
                    {
                        break;
                    }
                    // Line breaks are dropped when lines are joined, so a marker and version on
                    // separate lines still come out as one run of text.
                    mData += line;
                }

                mReader.close();
            }

            mConnection.disconnect();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();

            return mVer;
        }

        String startToken = "softwareVersion\">";
        String endToken = "<";

        int index = mData.indexOf(startToken);
        if (index == -1)
        {
            mVer = null;
        }
        else
        {
            // Takes a window of up to 100 characters after the marker, ending at the end of the page,
            // and cuts it at the first "<", if any. For example, "softwareVersion\"> 1.2.3 </div>" gives "1.2.3".
            mVer = mData.substring(index + startToken.length(), Math.min(mData.length(), index + startToken.length()+ 100));
            mVer = mVer.substring(0, mVer.contains(endToken) ? mVer.indexOf(endToken) : mVer.length()).trim();
        }

        return mVer;
    }

    /**
     * Only asks MainActivity to handle "OpenGallery"; any result must come back through
     * MainActivity.
     */
    public static void OpenGallery()
    {
        Intent intent = new Intent(mAactivity, MainActivity.class);

        intent.putExtra("Func", "OpenGallery");

        mAactivity.startActivity(intent);
    }

    /**
     * Uses the Func value "InAppTest" rather than the "InApp" that Payment1 sends, though both
     * pass the code "In01".
     */
    public static void InAppTest()
    {
        Intent intent = new Intent(mAactivity, MainActivity.class);

        intent.putExtra("Func", "InAppTest");
        intent.putExtra("InAppNum", "In01");

        mAactivity.startActivity(intent);
    }

    /**
     * Payment1 through Payment9 differ only in the code they send, "In01" through "In09", and each
     * one opens a new MainActivity.
     */
    public static void Payment1()
    {
        Intent intent = new Intent(mAactivity, MainActivity.class);

        intent.putExtra("Func", "InApp");
        intent.putExtra("InAppNum", "In01");

        mAactivity.startActivity(intent);
    }

    public static void Payment2()
    {
        Intent intent = new Intent(mAactivity, MainActivity.class);

        intent.putExtra("Func", "InApp");
        intent.putExtra("InAppNum", "In02");

        mAactivity.startActivity(intent);
    }

    public static void Payment3()
    {
        Intent intent = new Intent(mAactivity, MainActivity.class);

        intent.putExtra("Func", "InApp");
        intent.putExtra("InAppNum", "In03");

        mAactivity.startActivity(intent);
    }

    public static void Payment4()
    {
        Intent intent = new Intent(mAactivity, MainActivity.class);

        intent.putExtra("Func", "InApp");
        intent.putExtra("InAppNum", "In04");

        mAactivity.startActivity(intent);
    }

    public static void Payment5()
    {
        Intent intent = new Intent(mAactivity, MainActivity.class);

        intent.putExtra("Func", "InApp");
        intent.putExtra("InAppNum", "In05");

        mAactivity.startActivity(intent);
    }

    public static void Payment6()
    {
        Intent intent = new Intent(mAactivity, MainActivity.class);

        intent.putExtra("Func", "InApp");
        intent.putExtra("InAppNum", "In06");

        mAactivity.startActivity(intent);
    }

    public static void Payment7()
    {
        Intent intent = new Intent(mAactivity, MainActivity.class);

        intent.putExtra("Func", "InApp");
        intent.putExtra("InAppNum", "In07");

        mAactivity.startActivity(intent);
    }

    public static void Payment8()
    {
        Intent intent = new Intent(mAactivity, MainActivity.class);

        intent.putExtra("Func", "InApp");
        intent.putExtra("InAppNum", "In08");

        mAactivity.startActivity(intent);
    }

    public static void Payment9()
    {
        Intent intent = new Intent(mAactivity, MainActivity.class);

        intent.putExtra("Func", "InApp");
        intent.putExtra("InAppNum", "In09");

        mAactivity.startActivity(intent);
    }

    /**
     * Forwards the item name unchanged to the PaymentComplite method of Unity's "PluginManager"
     * object; the log line prints the name directly after "Binder", with no space.
     */
    public static void PaymentComplite(String strInappName)
    {

        Log.d(TAG, "PaymentComplite Binder" + strInappName);
        UnityPlayer.UnitySendMessage("PluginManager", "PaymentComplite", strInappName);
    }
}
