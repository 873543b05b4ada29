Usage: WebcacheMigtool -s <source home> -d <destination home>
                       [-o <source ORACLEHOME>] [-h <source HOSTNAME>]
                       [-c -ps <dir> -pss <dir> -pd <dir> -pds <dir>
                           -bs <dir> -bss <dir> -bd <dir> -bds <dir>]

Upgrades <source home>/webcache/webcache.xml (release 10.1.2) into the 11.1.1
web cache instance of the destination.

  -s    source Oracle home
  -d    destination Oracle home
  -o    ORACLEHOME recorded for this cache in the source webcache.xml,
        when it differs from the source home
  -h    HOSTNAME recorded for this cache in the source webcache.xml,
        instead of this host
  -c    clone mode; needs all eight values below
  -ps   source product directory       -pss  its short form
  -pd   destination product directory  -pds  its short form
  -bs   source bin directory           -bss  its short form
  -bd   destination bin directory      -bds  its short form
