package com.evbetia.player.util
