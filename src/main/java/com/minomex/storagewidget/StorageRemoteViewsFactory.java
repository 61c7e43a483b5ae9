/*
 * Supplies the rows of a storage widget's collection view, one per storage entry returned by the
 * app's content provider. The constructor reads the widget id from the intent and loads that
 * widget's settings. onDataSetChanged reloads the settings, closes the old cursor and queries the
 * provider with the settings' filter, using any custom storage names as arguments. getViewAt moves
 * the cursor to a row and builds a RemoteViews with the chosen layout, colors, texts, a themed
 * progress bar and an icon. It also attaches click fill-in intents carrying the widget id, path,
 * type and an action code. The cursor is shared state, closed on refresh and on destroy.
 */
package com.minomex.storagewidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.minomex.util.StorageNode;
import com.minomex.util.WidgetSettings;

import java.text.DecimalFormat;

public class StorageRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory
{
    private final String tag = StorageRemoteViewsFactory.class.getSimpleName();
    private Context context = null;
    /**
     * Stays INVALID_APPWIDGET_ID when the intent carries no id extra.
     */
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private WidgetSettings settings;
    /**
     * Null until a query succeeds.
     */
    private Cursor cursor = null;

    public StorageRemoteViewsFactory(Context context, Intent intent)
    {
        // The application context is kept so the factory does not hold the caller's context for
        // its lifetime.
        this.context = context.getApplicationContext();
        this.widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        this.settings = new WidgetSettings();
        // Loaded here from the passed context; later reloads use the stored application context.
        this.settings.load(context, widgetId);
    }

    @Override
    public void onCreate()
    {
    }

    @Override
    public void onDestroy()
    {
        // Releases the last cursor when the host drops the factory.
        if( this.cursor != null )
            this.cursor.close();
    }

    @Override
    public int getCount()
    {
        // Zero rows before any query has succeeded.
        return this.cursor == null ? 0 : this.cursor.getCount();
    }

    @Override
    public int getViewTypeCount()
    {
        // Two row layouts are used: the regular one and the compact one.
        return 2;
    }

    @Override
    public long getItemId(int position)
    {
        // The row position serves as the item id.
        return position;
    }

    @Override
    public boolean hasStableIds()
    {
        return true;
    }

    @Override
    public RemoteViews getLoadingView()
    {
        // Shown while a row is loading: an indeterminate bar and a loading message.
        RemoteViews emptyView = new RemoteViews(this.context.getPackageName(), R.layout.simple_data);
        emptyView.setProgressBar(R.id.simple_progress, 100, 0, true);
        emptyView.setTextViewText(R.id.simple_percentage, this.context.getResources().getString(R.string.loading_message));
        return emptyView;
    }

    @Override
    public RemoteViews getViewAt(int position)
    {
        // The compact setting picks the smaller row layout.
        int rowLayout = this.settings.useCompact ? R.layout.icon_data_sm : R.layout.icon_data;

        RemoteViews rv = new RemoteViews(this.context.getPackageName(), rowLayout);

        // The background color is applied as a color filter on the bgcolor image, and its alpha is
        // set separately below.
        rv.setInt(R.id.bgcolor, "setColorFilter", this.settings.getBackgroundColor());

        // setImageAlpha exists from Jelly Bean on; older releases use setAlpha on the ImageView.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
        {
            rv.setInt(R.id.bgcolor, "setImageAlpha", this.settings.getBgAlpha());
        }
        else
        {
            rv.setInt(R.id.bgcolor, "setAlpha", this.settings.getBgAlpha());
        }

        try
        {
            String name;
            String path;
            long size = 0;
            long free = 0;
            // These defaults hold when the cursor cannot reach the position: size and free stay 0
            // and type stays -1, which gives 0% free.
            int deviceType = -1;

            if( this.cursor.moveToPosition(position) )
            {
                // Columns are looked up by name for each row.
                int nameColumnIndex = cursor.getColumnIndex("name");
                int pathColumnIndex = cursor.getColumnIndex("path");
                int sizeColumnIndex = cursor.getColumnIndex("size");
                int freeColumnIndex = cursor.getColumnIndex("free");
                int typeColumnIndex = cursor.getColumnIndex("type");

                name = cursor.getString(nameColumnIndex);
                path = cursor.getString(pathColumnIndex);
                size = cursor.getLong(sizeColumnIndex);
                free = cursor.getLong(freeColumnIndex);
                deviceType = cursor.getInt(typeColumnIndex);
            }
            else
            {
                // Placeholder texts for a position the cursor cannot reach.
                name = "Unknown";
                path = "/unknown";
            }

            double percent = 0;

            // check for empty storage?
            if( size != 0 )
            {
                // Percent is the free share, e.g. 25 free of 100 gives 25.0; a size of 0 leaves it
                // at 0.
                percent = 100.0 * free / size;
            }

            if( this.settings.showName )
            {
                rv.setTextViewText(R.id.text_name, name);
                rv.setTextColor(R.id.text_name, this.settings.getTextColor());
                rv.setViewVisibility(R.id.text_name, View.VISIBLE);

                // The name is capped at one line when single line is forced, and at four lines
                // otherwise.
                if( this.settings.forceSingleLine )
                    rv.setInt(R.id.text_name, "setMaxLines", 1);
                else
                    rv.setInt(R.id.text_name, "setMaxLines", 4);
            }
            else
            {
                // INVISIBLE rather than GONE keeps the name's space in the layout.
                rv.setTextViewText(R.id.text_name, "");
                rv.setViewVisibility(R.id.text_name, View.INVISIBLE);
            }

            if( this.settings.showExtra )
            {
                // extraType 1 shows the path, 2 shows the free size, and any other value shows the
                // total size.
                switch( this.settings.extraType )
                {
                    case 1:
                        rv.setTextViewText(R.id.text_path, path);
                        break;
                    case 2:
                        rv.setTextViewText(R.id.text_path, StorageNode.formatSize(free));
                        break;
                    default:
                        rv.setTextViewText(R.id.text_path, StorageNode.formatSize(size));
                        break;
                }
                rv.setViewVisibility(R.id.text_path, View.VISIBLE);
                rv.setTextColor(R.id.text_path, this.settings.getTextColor());

                // force single line means path is always single line
                if( this.settings.forceSingleLine )
                    rv.setInt(R.id.text_path, "setMaxLines", 1);
                else
                    rv.setInt(R.id.text_path, "setMaxLines", 4);
            }
            else
            {
                rv.setTextViewText(R.id.text_path, "");
                rv.setViewVisibility(R.id.text_path, View.INVISIBLE);
            }

            // hide all the progress bars
            rv.setViewVisibility(R.id.progressbar_storage_holo, View.GONE);
            rv.setViewVisibility(R.id.progressbar_storage_holo_red, View.GONE);
            rv.setViewVisibility(R.id.progressbar_storage_system, View.GONE);
            rv.setViewVisibility(R.id.progressbar_storage_gradient, View.GONE);
            rv.setViewVisibility(R.id.progressbar_storage_contrast, View.GONE);
            rv.setViewVisibility(R.id.progressbar_storage_contrast_invert, View.GONE);

            // Gradient is the fallback bar. Each switch branch makes exactly one bar visible and
            // records its id for the progress value and the click intent.
            int progressBar = R.id.progressbar_storage_gradient;

            // themeId 0 is system, 1 holo, 3 holo red, 4 contrast and 5 inverted contrast; 2 and
            // any unknown id give gradient.
            switch( this.settings.themeId )
            {
                case 0:
                    progressBar = R.id.progressbar_storage_system;
                    rv.setViewVisibility(R.id.progressbar_storage_system, View.VISIBLE);
                    break;
                default:
                case 2:
                    progressBar = R.id.progressbar_storage_gradient;
                    rv.setViewVisibility(R.id.progressbar_storage_gradient, View.VISIBLE);
                    break;
                case 1:
                    progressBar = R.id.progressbar_storage_holo;
                    rv.setViewVisibility(R.id.progressbar_storage_holo, View.VISIBLE);
                    break;
                case 3:
                    progressBar = R.id.progressbar_storage_holo_red;
                    rv.setViewVisibility(R.id.progressbar_storage_holo_red, View.VISIBLE);
                    break;
                case 4:
                    progressBar = R.id.progressbar_storage_contrast;
                    rv.setViewVisibility(R.id.progressbar_storage_contrast, View.VISIBLE);
                    break;
                case 5:
                    progressBar = R.id.progressbar_storage_contrast_invert;
                    rv.setViewVisibility(R.id.progressbar_storage_contrast_invert, View.VISIBLE);
                    break;
            }

            // new progress bars always show used space on the left - need to invert because we
            // are only using the free percent
            int invert = (int) (100.0 - percent);
            // With 25% free the bar is set to 75 of 100. The cast truncates, so 24.6% free gives
            // 75.
            rv.setProgressBar(progressBar, 100, invert, false);

            if( this.settings.showUtil )
            {
                rv.setViewVisibility(R.id.text_percentage, View.VISIBLE);
                // formatUsage builds the text selected by utilType from the free percent and the
                // free and total sizes.
                rv.setTextViewText(R.id.text_percentage, formatUsage(this.settings.utilType, percent, free, size));
                rv.setTextColor(R.id.text_percentage, this.settings.getTextColor());

                if( this.settings.forceSingleLine )
                    rv.setInt(R.id.text_percentage, "setMaxLines", 1);
                else
                    rv.setInt(R.id.text_percentage, "setMaxLines", 4);
            }
            else
            {
                rv.setViewVisibility(R.id.text_percentage, View.INVISIBLE);
            }

            if( this.settings.showIcon )
            {
                rv.setViewVisibility(R.id.button_storage_icon, View.VISIBLE);

                // The icon is found through the map chosen by iconMapId, keyed by the row's device
                // type; a missing or -1 entry leaves the layout's own image.
                Integer deviceIcon = StorageNode.iconMaps.get(this.settings.iconMapId).get(deviceType);

                if( deviceIcon != null && deviceIcon != -1 )
                {
                    rv.setImageViewResource(R.id.button_storage_icon, deviceIcon);
                }
            }
            else
            {
                rv.setViewVisibility(R.id.button_storage_icon, View.GONE);
            }

            // Each clickable part gets a fill-in intent with the same widget id, path and type but
            // its own action code: 3 for the icon, 1 for the bar and name, 2 for the extra text, 0
            // for the percentage.
            Intent clickFillInIconIntent = new Intent();
            Bundle iconExtras = new Bundle();
            iconExtras.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            iconExtras.putString(StorageWidget.EXTRA_PATH, path);
            iconExtras.putInt(StorageWidget.EXTRA_TYPE, deviceType);
            iconExtras.putInt("com.minomex.storagewidget.click_action", 3);
            clickFillInIconIntent.putExtras(iconExtras);
            rv.setOnClickFillInIntent(R.id.button_storage_icon, clickFillInIconIntent);

            Intent clickFillInIntent = new Intent();
            Bundle extras = new Bundle();
            extras.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            extras.putString(StorageWidget.EXTRA_PATH, path);
            extras.putInt(StorageWidget.EXTRA_TYPE, deviceType);
            extras.putInt("com.minomex.storagewidget.click_action", 1);
            clickFillInIntent.putExtras(extras);
            rv.setOnClickFillInIntent(progressBar, clickFillInIntent);
            rv.setOnClickFillInIntent(R.id.text_name, clickFillInIntent);

            Intent clickFillInPathIntent = new Intent();
            Bundle pathExtras = new Bundle();
            pathExtras.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            pathExtras.putString(StorageWidget.EXTRA_PATH, path);
            pathExtras.putInt(StorageWidget.EXTRA_TYPE, deviceType);
            pathExtras.putInt("com.minomex.storagewidget.click_action", 2);
            clickFillInPathIntent.putExtras(pathExtras);
            rv.setOnClickFillInIntent(R.id.text_path, clickFillInPathIntent);

            Intent clickFillInPercentIntent = new Intent();
            Bundle percentExtras = new Bundle();
            percentExtras.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            percentExtras.putString(StorageWidget.EXTRA_PATH, path);
            percentExtras.putInt(StorageWidget.EXTRA_TYPE, deviceType);
            percentExtras.putInt("com.minomex.storagewidget.click_action", 0);
            // Only the percentage click also carries whether the refresh control is shown.
            percentExtras.putBoolean(StorageWidget.EXTRA_REFRESH_VISIBLE, this.settings.showRefresh);
            clickFillInPercentIntent.putExtras(percentExtras);
            rv.setOnClickFillInIntent(R.id.text_percentage, clickFillInPercentIntent);
        }
        catch( Exception e )
        {
            // Any failure while filling the row is logged, and the partly filled view is still
            // returned.
            Log.d(this.tag, "Exception: " + e.getMessage());
            e.printStackTrace();
        }

        return rv;
    }

    /**
     * `size - free` is the used amount, e.g. total 100, free 25 gives 75.
     */
    private CharSequence formatUsage(int type, double percent, long free, long size)
    {
        // Pattern #.# prints at most one decimal, e.g. 33.333 as 33.3 and 50.0 as 50.
        DecimalFormat df = new DecimalFormat("#.#");

        String text;

        // Type 1 gives the free size, 2 the free percent with free size, 3 the used percent, 4 the
        // used size, 5 the used percent with used size, and anything else the free percent.
        switch( type )
        {
            default:
                text = df.format(percent) + "%";
                break;
            case 3:
                // The used share is 100 minus the free percent, e.g. 25 free gives 75%.
                text = df.format(100.0 - percent) + "%";
                break;
            case 4:
                text = StorageNode.formatSize(size - free);
                break;
            case 1:
                text = StorageNode.formatSize(free);
                break;
            case 5:
                text = df.format(100.0 - percent) + "% (" + StorageNode.formatSize(size - free) + ")";
                break;
            case 2:
                text = df.format(percent) + "% (" + StorageNode.formatSize(free) + ")";
                break;
        }

        return text;
    }

    @Override
    public void onDataSetChanged()
    {
        Log.d(this.tag, "onDataSetChanged - " + this.widgetId);

        // The old cursor is closed and dropped before requerying, so a failed query lists nothing.
        // Settings are reloaded on every refresh, so saved configuration changes take effect.
        if( this.cursor != null )
        {
            this.cursor.close();
            this.cursor = null;
        }

        if( this.settings == null )
        {
            this.settings = new WidgetSettings();
        }
        this.settings.load(context, widgetId);

        // The filter string built from the settings becomes the query's selection.
        String queryFilter = this.settings.toFilterString();

        Log.i(tag, "Widget " + widgetId + " query filter: " + queryFilter);

        String[] args = null;

        // Custom storage names, split on commas or semicolons, become selection arguments; e.g.
        // "a,b;c" gives three. Split limit 0 drops trailing empty parts, and an empty value leaves
        // args null.
        if( ! this.settings.customStorage.isEmpty() )
        {
            args = this.settings.customStorage.split("[,;]", 0);
        }

        try
        {
            // The resolver may also return null, which getCount treats as no rows.
            this.cursor = context.getContentResolver().query(StorageDataProvider.CONTENT_URI, null, queryFilter, args, null);
        }
        catch( Exception e )
        {
            Log.d(this.tag, "Query exception: " + StorageDataProvider.CONTENT_URI.toString() + ", " + queryFilter + " (" + e.getMessage() + ")");
        }
    }
}
