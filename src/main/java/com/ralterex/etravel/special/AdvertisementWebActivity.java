package com.ralterex.etravel.special;

import com.ralterex.etravel.user.APPWebActivity;

/**
 * 广告页面：传入 title 和 url
 */
public class AdvertisementWebActivity extends APPWebActivity {
}
