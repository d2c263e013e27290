package dev.galletra.mastodonredirect;

interface IUserService {
    void verifyLinks(String packageName);
}
