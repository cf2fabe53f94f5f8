/*
 * Copies, reads, writes, deletes and checks files named by a Uri, always through the Uri's path,
 * so they work on file-scheme Uris. getFileFromMediaUri turns a file or content Uri into a File,
 * and purgeCachedPDFs deletes PDF files from the app cache directory. Failures are logged and
 * swallowed rather than thrown: the void helpers just return, and getDataFromFile returns null.
 * copyFile and getDataFromFile call fileExists before they open a stream, and their streams are
 * closed in finally blocks.
 */
package com.fennorio.safetymeeting.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;

public final class FileUtils
{
    private FileUtils()
    {
    }

    /**
     * Wraps both files as file-scheme Uris and delegates to the Uri overload.
     */
    public static void copyFile( final File srcFile, final File dstFile )
    {
        copyFile( Uri.fromFile( srcFile ), Uri.fromFile( dstFile ) );
    }

    public static void copyFile( final Uri srcFileUri, final Uri dstFileUri )
    {
        if( null == srcFileUri || null == dstFileUri )
            return;
        // A missing source returns early, so the destination is neither created nor truncated.
        if( !FileUtils.fileExists( srcFileUri ) )
            return;
        FileInputStream fis = null;
        FileOutputStream fos = null;
        final String srcFilePath = srcFileUri.getPath();
        final String dstFilePath = dstFileUri.getPath();
        try
        {
            fis = new FileInputStream( srcFilePath );
            // Opening with append set to false truncates an existing destination before the copy.
            fos = new FileOutputStream( dstFilePath, false );
            final byte[] buff = new byte[ 1024 ];
            int read = 0;
            // Copies in 1024-byte chunks until read returns -1 at end of stream; a 2500-byte file
            // is written as 1024, 1024 and 452 bytes.
            while( (read = fis.read( buff )) > 0 )
            {
                fos.write( buff, 0, read );
            }
        }
        catch( IOException e )
        {
            Log.d( "FileUtils", "FileUtils:copyImage() exception = " + e.toString() );
        }
        finally
        {
            try
            {
                if( null != fis )
                    fis.close();
                if( null != fos )
                    fos.close();
            }
            catch( Exception e )
            {
                Log.d( "FileUtils", "FileUtils:copyImage() exception = " + e.toString() );
            }
        }
    }

    public static void deleteFile( final Uri fileUri )
    {
        if( null == fileUri )
            return;
        try
        {
            final File file = new File( fileUri.getPath() );
            // A path that does not exist is left alone; an exception, such as from a Uri with a
            // null path, is logged.
            if( file.exists() )
                file.delete();
        }
        catch( Exception e )
        {
            Log.d( "FileUtils", "FileUtils:deleteFile() exception = " + e.toString() );
        }
    }

    public static void createDir( final File file )
    {
        if( null == file )
            return;
        // mkdirs also creates any missing parent directories; an existing path, whether a file or
        // a directory, is left as it is.
        if( !file.exists() )
            file.mkdirs();
    }

    public static void createDir( final String path )
    {
        if( null == path )
            return;
        final File file = new File( path );
        if( !file.exists() )
            file.mkdirs();
    }

    public static boolean fileExists( final Uri fileUri )
    {
        if( null == fileUri )
            return false;
        // Only the Uri's path is checked, so a content Uri is looked up as if its path were a
        // local file path.
        final String filePath = fileUri.getPath();
        final File file = new File( filePath );
        if( file.exists() )
            return true;
        return false;
    }

    public static void saveDataToFile( final byte[] data, final Uri fileUri )
    {
        // Null or empty data returns before the file is opened, so an existing file is not
        // truncated to zero bytes.
        if( null == data || data.length == 0 || null == fileUri )
            return;
        FileOutputStream fos = null;
        final String filePath = fileUri.getPath();
        try
        {
            fos = new FileOutputStream( filePath, false );
            fos.write( data, 0, data.length );
        }
        catch( Exception e )
        {
            Log.d( "FileUtils", "FileUtils:saveDataToFile() exception = " + e.toString() );
        }
        finally
        {
            try
            {
                if( null != fos )
                    fos.close();
            }
            catch( Exception e )
            {
                Log.d( "FileUtils", "FileUtils:saveDataToFile() exception = " + e.toString() );
            }
        }
    }

    public static byte[] getDataFromFile( final Uri fileUri )
    {
        // A null result means a missing file or a read failure; an existing empty file gives a
        // zero-length array.
        if( null == fileUri || !FileUtils.fileExists( fileUri ) )
            return null;
        byte[] result = null;
        FileInputStream fis = null;
        ByteArrayOutputStream bos = null;
        final String filePath = fileUri.getPath();
        try
        {
            fis = new FileInputStream( filePath );
            bos = new ByteArrayOutputStream();
            final byte[] buff = new byte[ 1024 ];
            int read = 0;
            while( (read = fis.read( buff )) > 0 )
            {
                bos.write( buff, 0, read );
            }
            // Assigned only after the whole file is read, so a failure part way through returns
            // null, not partial data.
            result = bos.toByteArray();
        }
        catch( Exception e )
        {
            Log.d( "FileUtils", "FileUtils:getDataFromFile() exception = " + e.toString() );
        }
        finally
        {
            try
            {
                if( null != fis )
                    fis.close();
                if( null != bos )
                    bos.close();
            }
            catch( Exception e )
            {
                Log.d( "FileUtils", "FileUtils:getDataFromFile() exception = " + e.toString() );
            }
        }
        return result;
    }

    public static File getFileFromMediaUri( final Context context, final ContentResolver resolver, final Uri uri )
    {
        if( null == context || null == resolver || null == uri )
        {
            return null;
        }

        File result = null;
        // A file Uri maps straight to its path without querying the resolver.
        if( ContentResolver.SCHEME_FILE.equals( uri.getScheme() ) )
        {
            result = new File( uri.getPath() );
        }
        else if( ContentResolver.SCHEME_CONTENT.equals( uri.getScheme() ) )
        {
            Cursor cursor = null;
            String filename = null;

            try
            {
                // Both columns are requested so that the lookup below can pick DISPLAY_NAME or
                // DATA depending on the Uri.
                final String[] projection = new String[] { MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DISPLAY_NAME };
                cursor = resolver.query( uri, projection, null, null, null );
                if( null != cursor && cursor.moveToFirst() )
                {
                    int dataIndex = -1;
                    // For Uris from this provider the display name is used as the file name
                    // instead of the DATA column.
                    if( uri.toString().startsWith( "content://com.google.android.gallery3d" ) )
                    {
                        dataIndex = cursor.getColumnIndex( MediaStore.Images.ImageColumns.DISPLAY_NAME );
                    }
                    else
                    {
                        dataIndex = cursor.getColumnIndex( MediaStore.Images.ImageColumns.DATA );
                    }
                    // getColumnIndex returns -1 when the column is absent, and the Uri's own path
                    // is then used as the file name.
                    if( dataIndex != -1 )
                        filename = cursor.getString( dataIndex );
                    else
                        filename = uri.getPath();
                    // An empty or null name, such as a null column value, leaves the result null.
                    if( !TextUtils.isEmpty( filename ) )
                        result = new File( filename );
                }
            }
            catch( Exception e )
            {
                // the file cannot be resolved, null is returned
            }
            finally
            {
                if( null != cursor )
                    cursor.close();
            }
        }
        // Any other scheme, or a query that fails or returns no rows, gives null.
        return result;
    }

    public static void purgeCachedPDFs( final Context context )
    {
        // Only files directly in the cache directory are matched, and the suffix check is
        // case-sensitive, so "report.PDF" is kept.
        final File cacheDir = context.getCacheDir();
        final File[] cached_pdfs = cacheDir.listFiles( new FilenameFilter()
        {
            @Override
            public boolean accept( File dir, String name )
            {
                return name.endsWith( ".pdf" );
            }
        });
        for( File file : cached_pdfs )
            file.delete();
    }
}
