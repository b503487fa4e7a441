/*
 * Wraps a JSONObject as the payload of one tracking event and fills it through chainable setValue
 * calls.
 */
package org.velvevex.wisdom.facilities.tracking;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackingEvent
{
  private final JSONObject data;

  /**
   * Every event starts with its type, its id and a client timestamp in epoch milliseconds, taken
   * at construction time.
   */
  public TrackingEvent( final String eventType, final String eventId )
  {
    this.data = new JSONObject();
    this.setValue( "eventType", eventType );
    this.setValue( "eventId", eventId );
    this.setValue( "clientTimestamp", System.currentTimeMillis() );
  }

  /**
   * Rethrows org.json's checked JSONException as an unchecked exception that names the attribute,
   * and returns this so calls can be chained.
   */
  public TrackingEvent setValue( final String attributeName, final Object attributeValue )
  {
    try
    {
      this.data.put( attributeName, attributeValue );
    }
    catch( JSONException ex )
    {
      throw new RuntimeException( "Failed to put tracking event attribute: " + attributeName, ex );
    }
    return this;
  }

  public JSONObject getData()
  {
    return this.data;
  }

  public String getId()
  {
    return this.data.optString( "eventId" );
  }

  public void setUsername( final String username )
  {
    this.setValue( "username", username );
  }

  public String getUsername()
  {
    // The explicit null fallback makes a missing username read as null rather than as a string.
    return this.data.optString( "username", null );
  }
}
