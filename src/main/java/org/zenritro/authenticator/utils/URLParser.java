package org.zenritro.authenticator.utils;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;

import org.zenritro.authenticator.R;

public class URLParser
{
    private String url;
    private URI uri;
    private String otpauth;
    private String lseqr;
    private String lseqrPush;
    private String lseqrPair;
    private String lseqrChal;

    public final static String LSEQR_PAIR_1_RESPONSE = "lseqr_pair_1_response";
    public final static String LSEQR_PAIR_2_RESPONSE = "lseqr_pair_2_response";

    public URLParser(
            final Context context,
            final String url )
    {
        this.url = url;
        // URI.create throws IllegalArgumentException for a malformed url, so construction fails
        // before any getter can run.
        this.uri = URI.create( url );

        this.otpauth = context.getString( R.string.uri_otpauth );
        this.lseqr = context.getString( R.string.uri_lse );
        this.lseqrPair = context.getString( R.string.uri_lse_pair );
        this.lseqrPush = context.getString( R.string.uri_lse_push );
        this.lseqrChal = context.getString( R.string.uri_lse_chal );
    }

    public String getType()
    {
        // Any scheme other than the two link schemes is treated as a server response and
        // classified by its path. The result is one of the constants or "unknown", also for a
        // URI with no path.
        if( !lseqr.equals( uri.getScheme() )
            && !otpauth.equals( uri.getScheme() ) )
        {
            final URI parsedUri = URI.create( this.url );

            switch( String.valueOf( parsedUri.getPath() ) )
            {
                case "/validate/pair":
                    return LSEQR_PAIR_1_RESPONSE;

                case "/validate/check_t":
                    return LSEQR_PAIR_2_RESPONSE;

                default:
                    return "unknown";
            }
        }

        switch( String.valueOf( this.uri.getAuthority() ) )
        {
            case "push":
                return lseqrPush;

            case "pair":
                return lseqrPair;

            case "chal":
                return lseqrChal;

            default:
                return uri.getAuthority();
        }
    }

    /**
     * The first parameter with a matching name wins, and "" means absent, as does a link without a
     * query. A parameter without "=" has the value "". The raw value is decoded once as UTF-8, so
     * a "+" becomes a space.
     */
    private String getParameter(
            final String name )
                    throws UnsupportedEncodingException
    {
        final String uriParameters = getParameters();

        for( final String uriParameter : uriParameters.split( "&" ) )
        {
            final String parameterName = uriParameter.split( "=", 2 )[ 0 ];
            final String parameterValue = uriParameter.contains( "=" ) ? uriParameter.split( "=", 2 )[ 1 ] : "";

            if( parameterName.equals( name ) )
            {
                return URLDecoder.decode( parameterValue, "UTF-8" );
            }
        }

        return "";
    }

    public String getName()
            throws UnsupportedEncodingException
    {
        final String uriPath = uri.getRawPath();
        // The leading "/" of the raw path is dropped, so "/label" becomes "label", then it is
        // decoded once.
        String name = URLDecoder.decode( uriPath.replaceFirst( "^/", "" ), "UTF-8" );

        return name;
    }

    public String getSecret()
            throws UnsupportedEncodingException
    {
        return getParameter( "secret" );
    }

    public String getHmactype()
            throws UnsupportedEncodingException
    {
        return getParameter( "algorithm" );
    }

    public String getIssuer()
            throws UnsupportedEncodingException
    {
        return getParameter( "issuer" );
    }

    public long getCounter()
            throws UnsupportedEncodingException
    {
        try
        {
            // An absent counter parses from "" and gives 0, as does a non-numeric one. getDigits()
            // and getTimeStep() follow the same rule.
            return Long.parseLong( getParameter( "counter" ) );

        }
        catch( final NumberFormatException exception )
        {
            return 0;
        }
    }

    public int getDigits()
            throws UnsupportedEncodingException
    {
        try
        {
            return Integer.parseInt( getParameter( "digits" ) );

        }
        catch( final NumberFormatException exception )
        {
            return 0;
        }
    }

    public int getTimeStep()
            throws UnsupportedEncodingException
    {
        try
        {
            return Integer.parseInt( getParameter( "period" ) );

        }
        catch( final NumberFormatException exception )
        {
            return 0;
        }
    }

    public String getUrl()
    {
        return url;
    }

    private String getParameters()
    {
        return uri.getRawQuery() == null ? "" : uri.getRawQuery();
    }
}
