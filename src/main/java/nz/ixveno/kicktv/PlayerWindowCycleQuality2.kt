package nz.ixveno.kicktv
