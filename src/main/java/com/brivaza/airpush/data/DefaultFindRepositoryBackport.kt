package com.brivaza.airpush.data
