package com.wm.app.b2b.server;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Utility to parse accept values into a usable format
 * and a sorted array based on quality value specified if it
 * is used in an http header. Note that in syntax the accept parameter
 * on an http header is in the form of accept-parameter that has the form: 
 *    media-range [accept-params], where media-range
 *    is "
 *    ( "*
 *    /
 *    *"
 *    / ( type "
 *    /
 *    "
 *    *
 *    ) / ( type "
 *    /
 *    " subtype ) ) *( "
 *    ;
 *    " parameter )".  The items in "*( "
 *    ;
 *    " parameter )" isn't being read here
 *    and therefore only the quality value is being parsed from 
 *    those parameters. A maximum
 *    of three decimal points for the qvalue is imposed here. 
 *   This class implements the syntax 
 *      according to RFC 2616.
 */
public class
HTTPAcceptParser
{
    /**
     * Returns media types ordered by quality, highest first, with q=0 entries dropped; a malformed
     * q value throws IllegalArgumentException.
     */
    public String[] getAcceptableTypes(String acceptValue)
    {
        String[] types = acceptValue.split(",");
      
        String[] sortList = new String[types.length];
        
        for (int i1 = 0; i1 < types.length; i1++)
        {
            // Each entry becomes a sortable string with the q value in front, e.g.
            // "text/html;q=0.5" gives "0.500text/html".
            sortList[i1] = formatTypeAndQValue(types[i1]);
        }

        sortList = removeNulls(sortList);
        
        // Plain string sorting orders by q because the q prefixes share one width; entries with
        // equal q fall back to the type name.
        Arrays.sort(sortList);

        // Reversing turns the ascending sort into highest q first; among equal q, types come out
        // in reverse alphabetical order.
        sortList = reverse(sortList);
      
        return extractContentTypeArray(sortList); // return the array of content types sorted and removed
                              //  any nulls
    }
  
    private String[] removeNulls(String[] in)
    {
        ArrayList<String> list = new ArrayList<String>(); // new list to put in non-null
                                        //   values
        
        for(String str : in) {
            if(str != null) {
                list.add(str); 
            }
        }

        String[] out = new String[list.size()];
        list.toArray(out);
        return out;
    }
  
    private String[] extractContentTypeArray(String[] q_type_arr)
    {
        int len = q_type_arr.length;
        String[] contentTypes = new String[len];
      
        for(int i = 0; i < len; i++)
        {
            if(q_type_arr != null)
            {
                // Splitting on the numeric prefix leaves an empty element 0 and the media type in
                // element 1.
                String[] arr = q_type_arr[i].split("^[0-9]*\\.?[0-9]*"); // separates off the q_types
                  
                contentTypes[i] = arr[1]; // the [0] element should be an empty string
            }
        }
      
        return contentTypes;
    }
  
    private String formatTypeAndQValue(String type)
    {
        // access file info and parameters
        String[] type_q = type.split(";");
      
        String qvalue = "1.000"; // by default if there is no q, set it at 1
 
        String contentType = type_q[0].trim();
      
      if(type_q.length > 1)
      {
          // check for occurrences of q value
          for(String token : type_q)
          {
              boolean invalidQValue = false;
              String[] q_pair = token.split("=");
            
              // if there is a q value
              if("q".equals(q_pair[0].trim()))
              {
                  // invalid cases:
                  //   1. bad format all together (a well-formed value >1 is ignored)
                  //   2. improper length of q pair arr
                  if(q_pair.length == 2)
                  {
                      try
                      {
                          String qval_str = q_pair[1].trim();
                        
                          // A zero q such as 0, 0.0 or 0.000 removes the entry from the result
                          // altogether.
                          if(qval_str.equals("0") || qval_str.matches("0\\.[0]{0,3}?"))  // if the q value will have no effect, drop whole pair
                              return null;
                        
                          if(qval_str.matches("1") || qval_str.matches("0") || qval_str.matches("\\.[0-9]{0,3}") || qval_str.matches("[0-1]\\.[0-9]{0,3}"))
                          {
                              if(!(Float.parseFloat(qval_str) > 1))
                              {
                                // Padding to three decimals keeps the prefix width fixed for
                                // sorting, e.g. 0.5 becomes 0.500 and 0.55 becomes 0.550.
                                qvalue = qval_str;
                              
                                if(qvalue.length() == 3) // if the match was something like 0.9 or .8
                                    qvalue = qvalue + "00";
                                else
                                    if(qvalue.length() == 4) // if the match was something like 0.55
                                        qvalue = qvalue + "0";
                              }
                          }
                          else // the string was invalid
                              invalidQValue = true;
                      }
                      catch(NumberFormatException nfe)
                      {
                          invalidQValue = true;
                      }
                  }
                  else
                      invalidQValue = true;
                
                  // One malformed q parameter rejects the whole header, not just this entry.
                  if(invalidQValue) throw new IllegalArgumentException("qvalue in accept parameter is invalid" + (q_pair.length > 1 ? ": " + q_pair[1] : ""));
              }
          }
      }
      
      if(contentType.endsWith("*"))
        qvalue = "0.001";

      return qvalue + contentType;
    }
  
    private String[] reverse(String[] in_arr)
    {
        int len = in_arr.length;
        String[] out_arr = new String[len];
      
        int out_idx = 0;
        for(int in_idx = len - 1; in_idx > -1; in_idx--)
        {
            out_arr[out_idx++] = in_arr[in_idx]; 
        }
      
        return out_arr;
    }
}
