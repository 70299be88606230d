/*
 * Passes the fixed name "WidgetClientService" to MdeskAppWidgetClientService; everything else is
 * inherited.
 */
package com.zalravia.hutu.service;

import telecom.mdesk.appwidget.MdeskAppWidgetClientService;

public class WidgetClientService extends MdeskAppWidgetClientService
{
    public WidgetClientService()
    {
        super("WidgetClientService");
    }
}
