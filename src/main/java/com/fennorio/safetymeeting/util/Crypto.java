package com.fennorio.safetymeeting.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes credentials the way the server stores them.
 */
public final class Crypto
{
    private Crypto()
    {
    }

    /**
     * Returns the MD5 digest of the UTF-8 bytes of s as 32 lowercase hex digits.
     */
    public static String md5( final String s )
    {
        try
        {
            final byte[] digest = MessageDigest.getInstance( "MD5" ).digest( s.getBytes( StandardCharsets.UTF_8 ) );
            final StringBuilder hex = new StringBuilder( 32 );
            for( byte b : digest )
            {
                hex.append( String.format( "%02x", b & 0xff ) );
            }
            return hex.toString();
        }
        catch( NoSuchAlgorithmException e )
        {
            // every Java platform has MD5
            throw new IllegalStateException( e );
        }
    }
}
