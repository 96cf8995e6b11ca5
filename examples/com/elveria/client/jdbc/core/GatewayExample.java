package com.elveria.client.jdbc.core;

/*
    gets a token and the region host, then submits, reads and cancels jobs through the older
    "/lh/..." and the newer "/api/v1/lh/..." endpoints, printing each reply.
    args: --url http://localhost:8123 --user admin --password admin (or the three positionally)
 */
public class GatewayExample {

    public static void main(String[] args) throws Exception {
        String[] opts = {"http://localhost:8123", "admin", "admin"};
        if (args.length > 0 && !args[0].startsWith("--")) {
            System.arraycopy(args, 0, opts, 0, Math.min(args.length, 3));
        } else {
            for (int i = 0; i + 1 < args.length; i += 2) {
                switch (args[i]) {
                    case "--url" -> opts[0] = args[i + 1];
                    case "--user" -> opts[1] = args[i + 1];
                    case "--password" -> opts[2] = args[i + 1];
                    default -> throw new IllegalArgumentException("unknown option: " + args[i]);
                }
            }
        }
        CZConnectContext ctx = new CZConnectContext(opts[0], "demo", "ws", opts[1], opts[2]);
        HttpHelper http = new HttpHelper(16);

        ctx.setToken(http.getToken(ctx));
        System.out.println("token: " + ctx.getToken());
        System.out.println("region host: " + http.getRegionHost(ctx));

        System.out.println("submit (older): "
                + http.submitStatement("{\"jobId\":\"job-1\",\"sql\":\"select 1\"}", ctx, "job-1"));
        System.out.println("get (older): "
                + http.getJobInfoStatement("{\"jobId\":\"job-1\"}", ctx, "job-1", "status"));

        ctx.setUseNewRestful(true);
        System.out.println("submit (newer): "
                + http.submitStatement("{\"sql\":\"select 2\"}", ctx, "job-2"));
        System.out.println("get (newer): " + http.getJobInfoStatement("", ctx, "job-2", "status"));
        System.out.println("cancel (newer): " + http.cancelStatement("{}", ctx, "job-2"));
    }
}
