package com.alnonia.office;

/** SKELETON: replaced by the real holder. */
final class GoogleLogin {
    interface Profile { String email(); String subject(); }
}
