package com.evbetia.player.ui.transition.animation

// marker interface
interface IInterpolator
