package com.garsavan.internal.service

/** Created with the SDK's services; nothing asks it anything yet. */
internal class TestUserChecker
