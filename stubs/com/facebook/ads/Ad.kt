// Stand-in for the Audience Network SDK's Ad: what the ad listeners are told about; the ad service can't be had here.
package com.facebook.ads

interface Ad
