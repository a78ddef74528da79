package com.lorvevo.strideup.ui.screens.community
