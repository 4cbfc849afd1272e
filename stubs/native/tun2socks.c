/*
 * Stand-in for tun2socks, the program libtun2socks.so that MainService starts. It takes the
 * arguments MainService gives it, listens on the --sock-path socket, takes the tunnel descriptor
 * when one is sent there, and runs until it is stopped. It forwards no traffic.
 */
#include <signal.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <unistd.h>

static const char *sock_path;

static void on_stop(int sig) {
    unlink(sock_path);
    _exit(0);
}

int main(int argc, char **argv) {
    struct sockaddr_un addr;
    int i, fd, client, tun = -1;
    for (i = 1; i + 1 < argc; i++) {
        if (strcmp(argv[i], "--sock-path") == 0) {
            sock_path = argv[i + 1];
        }
    }
    if (sock_path == NULL) {
        fprintf(stderr, "tun2socks: --sock-path is needed\n");
        return 2;
    }
    /* A socket address holds about 100 characters: the socket is made from inside its folder. */
    if (strrchr(sock_path, '/') != NULL) {
        char dir[4096];
        snprintf(dir, sizeof(dir), "%.*s", (int) (strrchr(sock_path, '/') - sock_path), sock_path);
        if (dir[0] != '\0' && chdir(dir) < 0) {
            perror("tun2socks: sock-path folder");
            return 1;
        }
        sock_path = strrchr(sock_path, '/') + 1;
    }
    signal(SIGTERM, on_stop);
    signal(SIGINT, on_stop);
    memset(&addr, 0, sizeof(addr));
    addr.sun_family = AF_UNIX;
    strncpy(addr.sun_path, sock_path, sizeof(addr.sun_path) - 1);
    unlink(sock_path);
    fd = socket(AF_UNIX, SOCK_STREAM, 0);
    if (fd < 0 || bind(fd, (struct sockaddr *) &addr, sizeof(addr)) < 0 || listen(fd, 1) < 0) {
        perror("tun2socks: sock-path");
        return 1;
    }
    printf("tun2socks: listening on %s\n", sock_path);
    fflush(stdout);
    for (;;) {
        char byte;
        char control[CMSG_SPACE(sizeof(int))];
        struct iovec iov = {&byte, 1};
        struct msghdr msg;
        struct cmsghdr *cmsg;
        client = accept(fd, NULL, NULL);
        if (client < 0) {
            continue;
        }
        memset(&msg, 0, sizeof(msg));
        msg.msg_iov = &iov;
        msg.msg_iovlen = 1;
        msg.msg_control = control;
        msg.msg_controllen = sizeof(control);
        if (recvmsg(client, &msg, 0) > 0) {
            for (cmsg = CMSG_FIRSTHDR(&msg); cmsg != NULL; cmsg = CMSG_NXTHDR(&msg, cmsg)) {
                if (cmsg->cmsg_level == SOL_SOCKET && cmsg->cmsg_type == SCM_RIGHTS) {
                    if (tun >= 0) {
                        close(tun);
                    }
                    memcpy(&tun, CMSG_DATA(cmsg), sizeof(int));
                    printf("tun2socks: took the tunnel descriptor\n");
                    fflush(stdout);
                }
            }
        }
        close(client);
    }
}
