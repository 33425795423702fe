package com.example.stayfree

/** Thrown after too many attempts; carries the wait in [seconds]. */
class RateLimited(val seconds: Int) : Exception("Too many attempts")
