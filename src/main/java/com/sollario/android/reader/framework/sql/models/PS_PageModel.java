/*
 * Plain data holder for one stored page: nullable Long key, three identifiers, name and page
 * number.
 */
package com.sollario.android.reader.framework.sql.models;

public class PS_PageModel {


    // Key
    public Long    id;

    
    // Fields
    public String pubGuid;
    public String eguid;
    public String guid;   
    public String name;
    public int page;

}
