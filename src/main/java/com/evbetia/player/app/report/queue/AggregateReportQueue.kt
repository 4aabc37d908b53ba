package com.evbetia.player.app.report.queue
