// Stand-in for Adobe ADMS AppMeasurement (com.adobe.adms.mediameasurement.ADMS_MediaMeasurement): media tracking, which the project never uses.
package com.adobe.adms.mediameasurement;

public class ADMS_MediaMeasurement {
}
