package com.obberel.libunityproxyactivity;

public final class R {
}
