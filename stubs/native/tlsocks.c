/*
 * Stand-in for the tunnel engine, the native library "tlsocks" that Tlsocks loads through JNA.
 * The tunnel to the node is not rebuilt: StartSocks5 holds 127.0.0.1 at the given local port open
 * (a listening TCP socket) until StopSocks5 lets it go, and StartLocalDNS / StopLocalDNS do the
 * same for the DNS port (a UDP socket).
 */
#include <arpa/inet.h>
#include <netinet/in.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

static int socks_fd = -1;
static int dns_fd = -1;

static int hold_port(int port, int type) {
    int fd = socket(AF_INET, type, 0);
    int on = 1;
    struct sockaddr_in addr;
    if (fd < 0) {
        return -1;
    }
    setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &on, sizeof(on));
    memset(&addr, 0, sizeof(addr));
    addr.sin_family = AF_INET;
    addr.sin_port = htons(port);
    addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    if (bind(fd, (struct sockaddr *) &addr, sizeof(addr)) < 0 || (type == SOCK_STREAM && listen(fd, 16) < 0)) {
        close(fd);
        return -1;
    }
    return fd;
}

static void let_go(int *fd) {
    if (*fd >= 0) {
        close(*fd);
        *fd = -1;
    }
}

const char *StartSocks5(int localport, const char *protocol, const char *userid, const char *token,
                        const char *server, const char *localport2) {
    if (socks_fd < 0) {
        socks_fd = hold_port(localport, SOCK_STREAM);
    }
    return socks_fd < 0 ? "cannot listen on the local port" : "";
}

int StopSocks5(void) {
    let_go(&socks_fd);
    return 0;
}

void StartLocalDNS(int localport, const char *dnsserver, const char *socksserver) {
    if (dns_fd < 0) {
        dns_fd = hold_port(localport, SOCK_DGRAM);
    }
}

void StopLocalDNS(void) {
    let_go(&dns_fd);
}

int SleepMillisecond(int milliseconds) {
    usleep((useconds_t) milliseconds * 1000);
    return 0;
}
